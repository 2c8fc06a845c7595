package com.draronex.dcloud.oem.fca.model;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Result handed back to the diagnostic package as JSON text. A reply parsed from the AutoAuth
 * server keeps code -1 until the caller finds the fields it needs.
 */
public class FCABaseResult implements Serializable {
    public int code = -1;
    public String msg;

    public FCABaseResult() {
    }

    public FCABaseResult(int code) {
        this.code = code;
    }

    public FCABaseResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
