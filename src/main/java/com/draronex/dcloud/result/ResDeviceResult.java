/*
 * List of device records together with a response timestamp.
 */
package com.draronex.dcloud.result;

import java.util.List;

public class ResDeviceResult extends BaseResult {
    public long Timestamp;

    public List<ResDeviceItemResult> DeviceList;
}
