/*
 * Check-code send request with type, email and phone.
 */
package com.draronex.dcloud.parameter;

public class SendCheckCodeParameter extends SerialNoParameter {
    public String Type;
    public String Email;
    //手机号
    public String Phone;
}
