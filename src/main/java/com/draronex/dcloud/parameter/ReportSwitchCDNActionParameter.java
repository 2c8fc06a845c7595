/*
 * Report of a CDN switch. ProductSN and Time are set when the object is built: the device serial
 * number and the current time in epoch milliseconds.
 */
package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

public class ReportSwitchCDNActionParameter extends BaseParameter {
    public String From;
    public String To;
    /**
     * Read once at construction, so later changes are not seen here.
     */
    public String ProductSN = DeviceInfo.getSerialNo(AppContext.getContext());
    public int Func = 0;
    public String Remark;
    public long Time = System.currentTimeMillis();
}
