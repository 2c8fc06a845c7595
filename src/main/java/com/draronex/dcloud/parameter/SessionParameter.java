package com.draronex.dcloud.parameter;

/**
 * Request bean carrying the login session and the culture the reply is wanted in.
 */
public class SessionParameter extends BaseParameter {
    public String SessionID;
    public String CultureInfo;
}
