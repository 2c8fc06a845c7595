/*
 * Request that changes the nickname of the user who owns the token.
 */
package com.draronex.dcloud.parameter;

public class ReqModifyNickNameParameter extends ReqShareParameter {
    public String UserToken;
    public String NickName;
}
