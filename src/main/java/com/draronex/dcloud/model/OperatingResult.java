/*
 * Generic serializable wrapper of a payload, an error code and a message, readable by fastjson
 * under either key set.
 */
package com.draronex.dcloud.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class OperatingResult<T> implements Serializable {

    /**
     * Result
     */
    @JSONField(alternateNames = "data")
    public T Result;

    /**
     * 0 means success.
     */
    @JSONField(alternateNames = "code")
    public int ErrorCode;

    /**
     * Error message or other message.
     */
    @JSONField(alternateNames = "msg")
    public String Message;

    public OperatingResult() {
    }

    public OperatingResult(int errorCode) {
        ErrorCode = errorCode;
    }

    /**
     * A no-arg instance has ErrorCode 0, so it reports success until a code is set.
     */
    public boolean isSuccess() {
        return ErrorCode == 0;
    }
}
