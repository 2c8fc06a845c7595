/*
 * Device record returned by the service: client ID, serial number, activation time and a nested
 * service configuration. The configuration holds timing data and two arrays of ServiceSetInstance
 * entries that describe granted services.
 */
package com.draronex.dcloud.result;

import java.util.Date;

public class ResDeviceItemResult extends BaseResult {

    /**
     * 客户端ID
     */
    public String ClientID;

    /**
     * 设备串号
     */
    public String SerialNo;

    /**
     * 激活时间
     */
    public Long ActiveTimestamp;

    public DevsvcSetConfig ServiceSet;

    public Long getActiveTimestamp() {
        return ActiveTimestamp;
    }

    public String getClientID() {
        return ClientID;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    /**
     * Takes a primitive long, so this setter can never store null, though the field stays null
     * until it is set or parsed.
     */
    public void setActiveTimestamp(long activeTimestamp) {
        ActiveTimestamp = activeTimestamp;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    public static class DevsvcSetConfig {
        public String DevID;

        public int TrialDays;

        public String ExpireDate;

        public String RegTime;

        public int RemainDays;

        public long RemainMilliseconds;

        public int RenewDays;

        public String RenewExpireDate;

        public long RenewMilliseconds;

        public String TimeZone;

        public String EndTime;

        /**
         * SvcSets and Subs share one element type, and either may be null if the response omits
         * it.
         */
        public ServiceSetInstance[] SvcSets;

        public ServiceSetInstance[] Subs;
    }

    public static class ServiceSetInstance {
        public String Name;

        public String Type;

        public String VehSofts;

        public String Zones;

        public boolean HaveSFunc;

        public boolean HaveZone;

        public boolean HaveVehSoft;

        public boolean HaveOBDII;

        public String[] SFuncs;

        public boolean IsSFuncsExcept;

        public boolean IsVehSoftsExcept;

        public boolean IsZonesExcept;

        public String Description;

        /**
         * Dates here are Date objects and the counts below are boxed, unlike the string dates and
         * primitive counts in DevsvcSetConfig, so absent values read as null rather than 0.
         */
        public Date Deadline;

        public Date ActiveTime;

        public Integer RemainDays;

        public Long RemainMilliseconds;

        public String DiagSofts;

        public String DiagFlags;

        public String TimeZone;

        public Integer ExpireRule;
    }
}
