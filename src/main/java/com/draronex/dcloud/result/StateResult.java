/*
 * Generic response envelope with a code, a message and a typed payload, which can be turned into
 * an OperatingResult.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.model.OperatingResult;

public class StateResult<TResult> extends BaseResult {

    /**
     * Accepts ErrorCode or Code, and the message and payload also arrive under alternate keys, so
     * differing response formats parse into one shape.
     */
    @JSONField(alternateNames = {"ErrorCode", "Code"})
    public int code;

    @JSONField(alternateNames = "Message")
    public String msg;

    @JSONField(alternateNames = {"Result", "Body"})
    public TResult data;


    public StateResult() {

    }

    public StateResult(int code) {
        this.code = code;
    }

    /**
     * Code 0 means success; this flag is left out of JSON in both directions.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isSuccess() {
        return code == 0;
    }

    public OperatingResult toOperatingResult() {
        return toOperatingResult(this.code);
    }

    /**
     * Uses the given code instead of the stored one but still copies this object's message and
     * payload.
     */
    public OperatingResult toOperatingResult(int code) {
        OperatingResult result = new OperatingResult();
        result.ErrorCode = code;
        result.Message = msg;
        result.Result = data;
        return result;
    }
}
