/*
 * Request to call a member service by name with content. ContentType defaults to form-urlencoded
 * UTF-8.
 */
package com.draronex.dcloud.parameter;

public class ReqMemberCallServiceParameter extends ReqShareParameter {
    public String SessionID;
    public String ServiceName;
    public String Invoke;
    public String Content;
    public String ContentType = "application/x-www-form-urlencoded;charset=utf-8";
    public String UserToken;
}
