/*
 * Email check reply adding a CheckCode string to the session fields.
 */
package com.draronex.dcloud.result;

/**
 * 邮箱验证服务器返回
 */

public class EmailCheckResult extends SessionResult {
    public String CheckCode;
}
