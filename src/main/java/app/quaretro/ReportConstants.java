/*
 * Defines shared string and int constants that name report categories, report states and numeric
 * report types. The class holds nothing but these constants.
 */
package app.quaretro;

import java.io.Serializable;

public class ReportConstants implements Serializable {
    /**
     * Each category string has an int type constant with the same suffix, e.g. DIAGNOSE and 0, or
     * DTC and 1.
     */
    public static final String REPORT_CATEGORY_BATTERY_PACK_TEST = "BATTERY";
    public static final String REPORT_CATEGORY_DIAGNOSIS = "DIAGNOSE";
    public static final String REPORT_CATEGORY_POST_SCAN = "POSTSCAN";
    public static final String REPORT_CATEGORY_PRE_SCAN = "PRESCAN";
    public static final String REPORT_CATEGORY_SYSTEM_FAULT = "DTC";
    public static final String REPORT_CATEGORY_TP_MS = "TPMS";
    public static final String REPORT_CATEGORY_VIN_SCAN = "VINSCAN";
    public static final String REPORT_STATE_NORMAL = "NORMAL";
    public static final String REPORT_STATE_NORMAL_SCAN = "NORMAL_SCAN";
    public static final String REPORT_STATE_RECOVERY = "RECOVERY";
    public static final int REPORT_TYPE_BATTERY_PACK_TEST = 3;
    public static final int REPORT_TYPE_DIAGNOSIS = 0;
    public static final int REPORT_TYPE_POST_SCAN = 12;
    /**
     * Value 10 has no matching category string, unlike the separate pre-scan (11) and post-scan
     * (12) types.
     */
    public static final int REPORT_TYPE_PRE_OR_POST_SCAN = 10;
    public static final int REPORT_TYPE_PRE_SCAN = 11;
    public static final int REPORT_TYPE_SYSTEM_FAULT = 1;
    public static final int REPORT_TYPE_TP_MS = 2;
}
