/*
 * Describes a call to a named service with its content; by default the session is checked and the
 * content type is form-urlencoded UTF-8 text.
 */
package com.draronex.dcloud.parameter;

public class CallServiceParameter extends SessionParameter {
    public String ServiceName;
    public String Invoke;
    public String Content;
    public boolean CheckSession;
    public String ContentType;

    public CallServiceParameter() {
        CheckSession = true;
        ContentType = "application/x-www-form-urlencoded;charset=utf-8";
    }
}
