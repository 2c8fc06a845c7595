/*
 * Registration request with serial number, signature, expiry, hardware id, contact details,
 * password and check code.
 */
package com.draronex.dcloud.parameter;

public class RegisterParameter extends BaseParameter {
    //机身号
    public String SerialNo;
    //签名
    public String Signature;
    public String Expires;
    public String Hwid;

    //邮箱
    public String Email;
    //手机
    public String Phone;
    //密码
    public String Password;

    //校验码
    public String CheckCode;

}
