/*
 * Session request that carries only a new NickName for the user.
 */
package com.draronex.dcloud.parameter;

public class EditUserInfoParameter extends SessionParameter {
    public String NickName;
}
