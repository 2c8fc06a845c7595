/*
 * Records accepted agreement or policy versions, one AcceptItem per CapId with its language and
 * version code. The constructor fills HwId and SerialNo from the device, leaving Accepts,
 * CultureInfo and CountryCode to the caller.
 */
package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

public class AgreementPolicyAcceptParameter extends BaseParameter {
    public String SerialNo;
    public String HwId;
    public AcceptItem[] Accepts;
    public String CultureInfo;
    public String CountryCode;

    public AgreementPolicyAcceptParameter() {
        HwId = DeviceInfo.getHwidParameter();
        SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
    }

    public static class AcceptItem {
        public String CapId;
        public String Language;
        public int VersionCode;
    }
}
