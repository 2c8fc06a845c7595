/*
 * Asks for the policies under the fixed CapIds CAP_UA and CAP_PP. The constructor fills serial,
 * device model, app version code and hardware ID from the device and app, while UiVersion,
 * CultureInfo and CountryCode stay null until the caller sets them.
 */
package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;

public class AgreementPolicyGetParameter extends BaseParameter {
    public String[] CapIds;
    public String SerialNo;
    public String UiVersion;
    public String CultureInfo;
    public String CountryCode;
    public String DeviceModel;
    public int AppVersionCode;
    public String HwId;
    public AgreementPolicyGetParameter() {
        CapIds = new String[]{"CAP_UA", "CAP_PP"};
        SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        DeviceModel = DeviceInfo.getDeviceModel();
        AppVersionCode = AppUtils.getVersionCode(AppContext.getContext());
        HwId = DeviceInfo.getHwidParameter();
    }
}
