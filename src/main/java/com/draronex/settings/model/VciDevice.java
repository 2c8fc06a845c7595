/*
 * Holds one registered VCI device: client id, serial number, activation timestamp and service
 * settings, with plain getters and setters. The timestamp is a boxed Long, so getActiveTimestamp
 * returns null until it is set; setActiveTimestamp takes a primitive long and cannot reset it to
 * null.
 */
package com.draronex.settings.model;

import com.draronex.dcloud.result.ResDeviceItemResult;

public class VciDevice {
    private String ClientID;
    private String SerialNo;
    private Long ActiveTimestamp;
    private ResDeviceItemResult.DevsvcSetConfig ServiceSet;

    public Long getActiveTimestamp() {
        return ActiveTimestamp;
    }

    public String getClientID() {
        return ClientID;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    public ResDeviceItemResult.DevsvcSetConfig getServiceSet() {
        return ServiceSet;
    }

    public void setActiveTimestamp(long activeTimestamp) {
        ActiveTimestamp = activeTimestamp;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    public void setServiceSet(ResDeviceItemResult.DevsvcSetConfig serviceSet) {
        ServiceSet = serviceSet;
    }
}
