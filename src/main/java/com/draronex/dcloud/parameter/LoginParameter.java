/*
 * Session login request with client id, time offset, user token and network tag.
 */
package com.draronex.dcloud.parameter;

public class LoginParameter extends SessionParameter {
    public String ClientID;
    public long TimeOffset;
    public String UserToken;
    public String NetworkTag;
}
