/*
 * Base for requests that need the device identity. Its constructor fills SerialNo and Hwid from
 * DeviceInfo, so every subclass object has them set before its own fields are assigned.
 */
package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

public class SerialNoParameter extends BaseParameter {
    public String SerialNo; //机身号
    public String Hwid;

    public SerialNoParameter() {
        SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        Hwid = DeviceInfo.getHwidParameter();
    }
}
