package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of ADrequest: the answer to the ECU's challenge for the secure gateway.
 */
public class FCAADRequestResult extends FCABaseResult {
    public String sessionID;
    public String sgwChallengeResponse;
}
