/*
 * Paged subscription query: an array of service entries with a total count and a timestamp.
 */
package com.draronex.dcloud.result;

public class ResQueryDeviceSubsResult extends BaseResult {


    public ResultItemDto[] Data;

    public long Total;

    public long Timestamp;

    /**
     * Mirrors ResDeviceItemResult.ServiceSetInstance, but here several flags and both dates are
     * strings and DiagFlags and DiagSofts are arrays, so values cannot be copied field for field
     * between the two.
     */
    public static class ResultItemDto {
        public String Name;
        public String Type;
        public String VehSofts;
        public String IsVehSoftsExcept;
        public String Zones;
        public String IsZonesExcept;
        public boolean HaveSFunc;
        public boolean HaveZone;
        public String HaveVehSoft;
        public String HaveOBDII;
        public String[] SFuncs;
        public boolean IsSFuncsExcept;
        public String Description;
        public String Deadline;
        public String ActiveTime;
        public Integer RemainDays;
        public Long RemainMilliseconds;
        public String[] DiagFlags;
        public String[] DiagSofts;
        public String TimeZone;
        public Integer ExpireRule;
    }
}
