/*
 * Email activation reply that adds a public ClientID field to BooleanResult.
 */
package com.draronex.dcloud.result;

/**
 * 邮箱注册&激活账户
 */
public class ActivateAccountResult extends BooleanResult {
    public String ClientID;
}
