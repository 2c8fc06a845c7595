package com.draronex.dcloud.oem.fca.model;

/**
 * Reply of ADinitiate: the OEM buffer to write to the ECU.
 */
public class FCAADInitiateResult extends FCABaseResult {
    public String sessionID;
    public String oemBuffer;
}
