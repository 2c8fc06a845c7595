/*
 * Session request for an app version check; CurrentVersion is a boxed Integer, so it can stay
 * null.
 */
package com.draronex.dcloud.parameter;

public class CheckAppVersionParameter extends SessionParameter {
    public String ClientID;
    public String PID;
    public Integer CurrentVersion;
    public String ProductID;
    public String Characters;
    public String OSVersion;
}
