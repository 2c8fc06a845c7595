/*
 * Response fields for a security session on top of SessionResult, mapped from the JSON keys
 * RemainingExpirationTime and SessionId.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.result.SessionResult;

public class GetSecuritySessionInfoResult extends SessionResult {
    @JSONField(name = "RemainingExpirationTime")
    public int remainingExpirationTime;
    @JSONField(name = "SessionId")
    public String sessionId;
}
