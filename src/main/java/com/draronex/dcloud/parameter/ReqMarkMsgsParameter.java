/*
 * Message status mark with operation target, time and duration.
 */
package com.draronex.dcloud.parameter;

public class ReqMarkMsgsParameter {
    public String MsgId;
    public String Status;
    public String OperTarget;
    public Long OperTime;
    public Integer OperDuration;
}
