/*
 * Shop identity attached to a report; the constructor reads SerialNo from the device at creation,
 * and the other three fields are left for the caller to fill.
 */
package com.draronex.dcloud.model.report;

import com.draronex.dcloud.parameter.BaseParameter;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

public class RepairShopInfo extends BaseParameter {
    public String SerialNo;
    public String Workstation;
    public String UserName;
    public String OrgId;

    public RepairShopInfo() {
        SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
    }
}
