/*
 * Session request for activating an account, carrying credentials, the device serial, an
 * activation code, station and contact fields as plain strings.
 */
package com.draronex.dcloud.parameter;

public class ActivateAccountParameter extends SessionParameter {
    public String AccountName;
    public String Password;
    public String SerialNo;
    public String ActivateCode;
    public String Station;
    public String StationName;
    public String NickName;
    public String Phone;
    public String ThirdCode;
    public String ProductID;
}
