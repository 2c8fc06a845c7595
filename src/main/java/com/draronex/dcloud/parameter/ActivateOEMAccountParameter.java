/*
 * Session request carrying an AType, the device serial, a ThirdCode and station fields.
 */
package com.draronex.dcloud.parameter;

public class ActivateOEMAccountParameter extends SessionParameter {
    public String AType;
    public String SerialNo;
    public String ThirdCode;
    public String Station;
    public String StationName;
}
