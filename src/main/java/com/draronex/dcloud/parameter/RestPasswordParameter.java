/*
 * Password reset using email, check code and new password.
 */
package com.draronex.dcloud.parameter;

public class RestPasswordParameter extends SerialNoParameter {
    public String Email;
    public String CheckCode;
    public String Password;
}
