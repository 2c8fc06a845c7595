/*
 * Base for session-bound responses: session ID, timestamp and renew time.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SessionResult implements Serializable {

    /**
     * Read from JSON but omitted when the object is serialized back out.
     */
    @JSONField(serialize = false, deserialize = true)
    public String SessionID;

    public long Timestamp;

    public long RenewTime;
}
