package com.draronex.diagnostic.fwcom.permission;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 【描述】：权限限制标记注解
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PermissionLimit {
}
