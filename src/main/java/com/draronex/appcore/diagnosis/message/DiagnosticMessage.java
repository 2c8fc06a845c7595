package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * What a processor hands to the listeners: the page code (the frame type it came from, 14 for
 * the end of a session), the JSON body of the page message and the package it belongs to.
 */
public class DiagnosticMessage implements Serializable {
    private String appId;
    private int code;
    private String body;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
