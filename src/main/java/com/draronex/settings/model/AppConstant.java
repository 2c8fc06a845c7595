/*
 * Shared constants and static state for the app: bus channel codes, unit names, a fixed list of
 * culture entries, feature flags and error codes. Several fields are mutable statics that other
 * code sets at runtime. showSystemUpgrade checks for an update file and broadcasts an intent if it
 * is there.
 */
package com.draronex.settings.model;

import android.content.Intent;
import android.os.Environment;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.model.X2.AppCulture;

import java.io.File;

public final class AppConstant {
    // 总线协议--蓝牙
    public static final int BLUETOOTH_CHANNEL = 1;
    // 总线协议--USB
    public static final int USB_CHANNEL = 2;
    // 总线协议--WIFI
    public static final int WIFI_CHANNEL = 3;
    // 总线协议--未注册
    public static final int NONE_CHANNEL = 0;
    /**
     * Unit names compared as plain strings.
     */
    public final static String UNIT_METRIC = "Metric";
    public final static String UNIT_AMERICAN = "American";
    public final static String UNIT_BRITISH = "British";

    // Key已过时
    public final static String OldSource = "A200";

    // 平台版本
    public final static String Platform = "Android";

    /**
     * Mutable, with no value assigned here, so it is 0 until other code sets it.
     */
    public static int EXPERT_TYPE_TEMP;

    /**
     * Mutable runtime state, false until other code sets it.
     */
    public static boolean isPowerConnected = false;

    /**
     * Starts at -999 and keeps that value until other code sets a reading.
     */
    public static int iVehicleVoltage = -999;

    /**
     * Plain string constants, inlined by javac wherever they are used.
     */
    public final static String DraronexProfileTools = "draronex-profile-tools";
    public final static String draronexPubquery = "draronex-pubquery";

    /**
     * Computed once during class initialisation, so AppContext.getContext() must already return a
     * context the first time any member of AppConstant is touched; an exception here leaves the
     * whole class unusable.
     */
    public static final String Source = DeviceInfo.getSource(AppContext.getContext());

    //语言配置
    public static final AppCulture CULTURE_CH = new AppCulture("zh-CN", "\u7b80\u4f53\u4e2d\u6587");
    /**
     * Each entry pairs a culture id with a display label written as Unicode escapes; the ids are
     * the values that CultureUtils.selectCulture compares against.
     */
    public static final AppCulture CULTURE_TW = new AppCulture("zh-TW", "\u7e41\u9ad4\u4e2d\u6587");
    public static final AppCulture CULTURE_AR = new AppCulture("ar", "\u0639\u0631\u0628\u064a");
    public static final AppCulture CULTURE_DE = new AppCulture("de", "Deutsch");
    public static final AppCulture CULTURE_EL = new AppCulture("el", "\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac");
    public static final AppCulture CULTURE_EN = new AppCulture("en-US", "English");
    public static final AppCulture CULTURE_ES = new AppCulture("es", "Espa\u00f1ol");
    public static final AppCulture CULTURE_FA = new AppCulture("fa", "\u0641\u0627\u0631\u0633\u06cc");
    public static final AppCulture CULTURE_FR = new AppCulture("fr", "Fran\u00e7ais");
    public static final AppCulture CULTURE_ID = new AppCulture("id", "Bahasa");
    public static final AppCulture CULTURE_IT = new AppCulture("it", "Italiano");
    public static final AppCulture CULTURE_JA = new AppCulture("ja", "\u65e5\u672c\u8a9e");
    public static final AppCulture CULTURE_KO = new AppCulture("ko", "\ud55c\uad6d\uc5b4");
    public static final AppCulture CULTURE_NL = new AppCulture("nl", "Nederlands");
    public static final AppCulture CULTURE_NO = new AppCulture("no", "Norsk(bokm\u00e5l)");
    public static final AppCulture CULTURE_PL = new AppCulture("pl", "Polski");
    public static final AppCulture CULTURE_PT = new AppCulture("pt", "Portugu\u00eas");
    public static final AppCulture CULTURE_RU = new AppCulture("ru", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439");
    public static final AppCulture CULTURE_TR = new AppCulture("tr", "T\u00fcrk\u00e7e");
    public static final AppCulture CULTURE_TH = new AppCulture("th", "\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22");
    public static final AppCulture CULTURE_FI = new AppCulture("fi", "Suomi");
    public static final AppCulture CULTURE_VN = new AppCulture("vn", "Vi\u1ec7t nam");
    public static final AppCulture CULTURE_HU = new AppCulture("hu-HU", "Magyar");
    public static final AppCulture CULTURE_DA = new AppCulture("da", "D\u00e1nia");
    public static final AppCulture CULTURE_BR = new AppCulture("br", "Portug\u00e1lia (Braz\u00edlia)");
    /**
     * Placeholder entry whose id and label are both "UNKNOWN".
     */
    public static final AppCulture CULTURE_UNKNOWN = new AppCulture("UNKNOWN", "UNKNOWN");

    /**
     * Compile-time constants, so javac copies their values into callers and a change only takes
     * effect once those callers are compiled again.
     */
    public final static boolean isSupportedShowVehicleVoltage = true;
    public final static boolean isSupportedShowSystemUpgrade = true;
    public final static boolean isSupportedVinVehicleYearShow = false;// 是否显示VIN中车型年意义

    public static final boolean isSupportedQuickExitDiagnosis = true;
    public final static boolean isSupportedEspFirmwareUpgrade = false;


    /**
     * Plain string constants that tell one maintenance document set from the other.
     */
    public static final String MAINTAIN_DOC_DRARONEX = "DRARONEX";
    public static final String MAINTAIN_DOC_DAIDA = "DAIDA";


    /**
     * The 20001 to 20008 codes cover success as well as failure, so a value in that range is not
     * by itself an error.
     */
    public static final int ERR_PARAM_INVALID = 10100;
    public static final int ERR_CODE_CONNECTION_LOST = 20001;
    public static final int ERR_CODE_CALL_SERVICE_FAILED = 20002;
    public static final int ERR_CODE_CALL_SERVICE_SUCCESS = 20003;
    public static final int ERR_CODE_SESSION_INVALID = 20004;
    public static final int ERR_CODE_UPLOAD_FILE_FAILED = 20005;
    public static final int ERR_CODE_DOWNLOAD_FILE_FAILED = 20006;
    public static final int ERR_CODE_UPLOAD_FILE_SUCCESS = 20007;
    public static final int ERR_CODE_DOWNLOAD_FILE_SUCCESS = 20008;





    public static void showSystemUpgrade() {
        // Wild series devices skip the check altogether, so they never get the broadcast.
        if (!DeviceInfo.isWildSerialsDevice()) {
            // The file only has to exist in the external storage root; its contents are never
            // read.
            String otaFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "update.txt";
            File otaFile = new File(otaFilePath);
            if (otaFile.exists()) {
                Intent intent = new Intent();
                // An intent with only this action set, sent through the application context.
                intent.setAction("com.android.draronex.otastatus");
                AppContext.getContext().sendBroadcast(intent);
            }
        }
    }
}
