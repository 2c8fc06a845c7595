/*
 * EV VCI type reply holding a renew time, session ID, timestamp, type and VCI type list. It
 * extends nothing, so it is not Serializable and has no JSON toString. Its private capitalized
 * fields are set through setters, and SessionID is typed Object so any JSON value fits.
 */
package com.draronex.dcloud.result;

import java.util.List;

public class GetEVVciTypeResult {

    private int RenewTime;
    private Object SessionID;
    /**
     * A primitive long, so a missing key reads as 0.
     */
    private long Timestamp;
    private String Type;
    private List<String> VciType;

    public int getRenewTime() {
        return RenewTime;
    }

    public void setRenewTime(int RenewTime) {
        this.RenewTime = RenewTime;
    }

    public Object getSessionID() {
        return SessionID;
    }

    public void setSessionID(Object SessionID) {
        this.SessionID = SessionID;
    }

    public long getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(long Timestamp) {
        this.Timestamp = Timestamp;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public List<String> getVciType() {
        return VciType;
    }

    public void setVciType(List<String> VciType) {
        this.VciType = VciType;
    }
}
