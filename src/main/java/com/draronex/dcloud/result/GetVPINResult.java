/*
 * Session reply carrying the VPIN as a byte array in Pin.
 */
package com.draronex.dcloud.result;

public class GetVPINResult extends SessionResult {
    public byte[] Pin;
}
