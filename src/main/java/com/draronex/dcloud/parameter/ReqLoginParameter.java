/*
 * Shared login fields: country code, hardware id and password.
 */
package com.draronex.dcloud.parameter;

public class ReqLoginParameter extends ReqShareParameter {
    public String CountryCode;
    public String Hwid;
    public String Password;
}
