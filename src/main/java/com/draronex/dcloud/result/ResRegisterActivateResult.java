/*
 * Device record from ResDeviceItemResult plus a response timestamp.
 */
package com.draronex.dcloud.result;

public class ResRegisterActivateResult extends ResDeviceItemResult {

    public long Timestamp;

}
