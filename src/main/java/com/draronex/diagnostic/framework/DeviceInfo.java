/*
 * Gathers device identity, build properties, channel and function-query hosts, hardware power
 * switching and locale setup as static helpers that share one application context from AppContext.
 * Per-device lookups such as ID, serial number, model, activation and VCI support call
 * getDeviceType and forward to DeviceSettings or DeviceInfoStub by the returned type.
 * getChannelInfo resolves the channel lazily and caches it in channelInfo until resetChannelInfo
 * clears it. It tries system settings first, then the "Channel" preferences written by
 * updateChannelInfo, then string resources through getChannelHost. Model text and the PAD01/PAD02
 * checks are also cached in static fields after their first call, and the screen size is read once
 * when the class loads.
 */
package com.draronex.diagnostic.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.archive.FileUtils;
import diag.log.DiagLog;
import model.HostEntry;
import prefs.PreferenceStore;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DeviceInfo {
    /**
     * Cached result of isPAD01 (and the next field of isPAD02); null means the model property has
     * not been read yet.
     */
    public static Boolean pad01Flag = null;
    public static Boolean pad02Flag = null;
    /**
     * Channel cached by getChannelInfo; resetChannelInfo sets it back to null so the next call
     * resolves it again from the three sources.
     */
    public static HostEntry channelInfo = null;

    /**
     * Saves a channel under keys N and H of the "Channel" preference store, which getChannelInfo
     * reads as its second source. Only a type 2 entry with a non-null name and a non-empty host is
     * stored; null or any other entry is ignored and leaves the saved values untouched.
     */
    public static void updateChannelInfo(HostEntry channel) {
        if (channel == null) return;

        boolean flag = (channel.name != null && !TextUtils.isEmpty(channel.host));
        flag = flag && (channel.type == 2);

        if (flag) {
            PreferenceStore.getInstance("Channel").putString("N", channel.name);
            PreferenceStore.getInstance("Channel").putString("H", channel.host);
        }
    }

    /**
     * Filled by getSource on a call that finds it empty; later calls return the stored value
     * whatever context they pass.
     */
    public static String source;

    /**
     * Device families used by the dispatching getters below: Normal goes to DeviceSettings and
     * Wild to DeviceInfoStub, while Legacy and Others fall to the default result except in
     * isSecureDiagnosticPackageSupported.
     */
    public enum DeviceType {
        @Deprecated
        Legacy,
        Normal,
        Wild,
        @Deprecated
        Others;

        private DeviceType() {
        }
    }

    public static int ScreenWidth;
    public static int ScreenHeight;

    /**
     * Model text cached by getModel; once non-null it is returned without calling getDeviceType
     * again, even for a different context.
     */
    public static String cachedModel;

    static {
        // Runs once at class load, so AppContext must already return a context by then; later
        // display changes are not reflected in ScreenWidth or ScreenHeight.
        Resources resources = AppContext.getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        ScreenWidth = dm.widthPixels;
        ScreenHeight = dm.heightPixels;
    }

    public static String getDefaultHelpManualCode(final Context context) {
        // The choice rests on a case-sensitive substring test of the package name.
        return context.getPackageName().contains("ANYMOBIL") ? "A200_UM" : "VDIAGTOOL_UM";
    }

    /**
     * Builds the https URL of a channel host from a string resource named region_host_<channel>
     * or, when exclude is non-empty, region_host_bk_<channel>, with the channel lower-cased in
     * English. A non-empty exclude marks the backup pass and carries the primary URL. Example:
     * channel "EU" reads region_host_eu, and if that host fails the DNS check the method calls
     * itself with that URL as exclude and reads region_host_bk_eu.
     */
    public static String getChannelHost(final String channel, final String exclude) {
        DiagLog.debug("Get channel host from config start. (%s|%s)", channel, exclude);

        // True means this is the backup pass and exclude holds the primary URL found earlier.
        boolean defaultValue = !TextUtils.isEmpty(exclude);
        String key = (defaultValue ? "region_host_bk_" : "region_host_") + (TextUtils.isEmpty(channel) ? "" : channel.toLowerCase(Locale.ENGLISH));
        String url = null;

        try {
            // getIdentifier returns 0 for an unknown resource name, and getString(0) then throws
            // NotFoundException, which drives the fallbacks in the catch block.
            url = AppContext.getContext().getString(AppContext.getContext().getResources().getIdentifier(key, "string", AppContext.getContext().getPackageName()));

            // Fall back to the backup host when the primary one does not resolve
            if (!AppUtils.isAvailableByDns(url) && !defaultValue) {
                // On the backup pass defaultValue is true, so this branch cannot recurse a second
                // time; the backup URL is returned whether or not it resolves.
                return getChannelHost(channel, url);
            }
        } catch (Resources.NotFoundException exp) {
            DiagLog.errorAlways("Get channel host from config fail. (%s|%s)", channel, exclude);
            // A missing channel resource restarts with no channel, using the generic region_host_
            // key, and the primary-then-backup choice begins again. A missing generic backup keeps
            // the generic primary host, and a missing generic primary is rethrown.
            if (!TextUtils.isEmpty(channel))
                return getChannelHost("", "");
            if (!defaultValue)
                throw exp;
            // Reached only on the generic backup pass, so the generic primary URL carried in
            // exclude becomes the result.
            url = exclude;
        }

        url = url.startsWith("https://") ? url : String.format(Locale.ENGLISH, "https://%s", url);

        DiagLog.debug("Get channel host from config success. (%s|%s|%s)", channel, url, exclude);

        return url;
    }

    /**
     * Fills one HostEntry from up to three sources, replacing name, host and type whenever
     * HostEntry.isValid rejects the current attempt: system settings as type 1, the saved
     * preferences as type 2, then the generic resource host with an empty name as type 0. A valid
     * cached entry skips all three lookups.
     */
    public static HostEntry getChannelInfo() {
        if (channelInfo == null || !channelInfo.isValid()) {
            channelInfo = new HostEntry();
            channelInfo.type = 1;
            channelInfo.name = Settings.System.getString(AppContext.getContext().getContentResolver(), "draronex_channel_name");
            channelInfo.host = Settings.System.getString(AppContext.getContext().getContentResolver(), "draronex_channel_host");

            if (!channelInfo.isValid()) {
                channelInfo.type = 2;
                channelInfo.name = PreferenceStore.getInstance("Channel").getString("N", null);
                channelInfo.host = PreferenceStore.getInstance("Channel").getString("H", null);

                if (!channelInfo.isValid()) {
                    channelInfo.type = 0;
                    channelInfo.name = "";
                    // getChannelHost("", "") throws NotFoundException out of this method when the
                    // generic primary resource is missing.
                    channelInfo.host = getChannelHost("", "");
                }
            }
        }

        if (!channelInfo.host.startsWith("https://")) {
            channelInfo.host = String.format(Locale.ENGLISH, "https://%s", channelInfo.host);
        }

        return channelInfo;
    }

    public static String getFuncQueryHost(final String functionId) {
        DiagLog.debug("Get func query host from config start. (%s)", functionId);

        String key = "func_query_host_" + (TextUtils.isEmpty(functionId) ? "" : functionId.toLowerCase(Locale.ENGLISH));
        String url = null;

        try {
            url = AppContext.getContext().getString(AppContext.getContext().getResources().getIdentifier(key, "string", AppContext.getContext().getPackageName()));
        } catch (Resources.NotFoundException exp) {
            DiagLog.errorAlways("Get func query host from config fail. (%s)", functionId);
            return getFuncQueryHost("");
        }

        url = url.startsWith("https://") ? url : String.format(Locale.ENGLISH, "https://%s", url);
        DiagLog.debug("Get func query host from config success. (%s|%s)", functionId, url);
        return url;
    }

    /**
     * Returns the Secure ANDROID_ID, mapping both null and one fixed value to an empty string so
     * callers never see null.
     */
    public static String getAndroidID() {
        String value = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if ("9774d56d682e549c".equals(value))
            return "";

        return value == null ? "" : value;
    }

    public static String getBuildDisplayId() {
        return SystemProperties.getString("ro.build.display.id", "");
    }

    public static String getBuildDescription() {
        return SystemProperties.getString("ro.build.description", "");
    }

    public static String getBuildProduct() {
        return SystemProperties.getString("ro.build.product", "");
    }

    /**
     * Falls back to bt.type only when hw.type is empty, and returns an empty string when both
     * properties are unset.
     */
    public static synchronized String getHardwareInfo() {
        String value = SystemProperties.getString("hw.type", "");

        if (TextUtils.isEmpty(value)) {
            value = SystemProperties.getString("bt.type", "");
        }

        return value;
    }

    public static String getSource(final Context context) {
        if (TextUtils.isEmpty(source))
            source = (context.getPackageName().contains("ANYMOBIL") ? "A30X" : "VDIAGTOOL");

        return source;
    }

    /**
     * Does nothing unless isVCIIntegrated is true. When the hub_rst node exists it is set to 1 and
     * then 0 with a 200 ms pause after each write. esp32_power_en is then set to 1 and followed by
     * another 200 ms pause, so the calling thread can block for about 600 ms.
     */
    public static void powerOnNXPIntegratedVCI() {
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())) {

            DiagLog.verbose("Power on NXP integrated vci start...");

            if (FileUtils.fileExists("/sys/devices/platform/langren_vci_gpio/hub_rst")) {
                FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/hub_rst", "1");
                CommonUtils.sleep(200L);
                FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/hub_rst", "0");
                CommonUtils.sleep(200L);
            }

            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/esp32_power_en", "1");
            CommonUtils.sleep(200L);

            DiagLog.verbose("Power on NXP integrated vci end...");
        }
    }

    /**
     * Undoes powerOnNXPIntegratedVCI without pauses: hub_rst goes to 0 if the node exists, then
     * esp32_power_en goes to 0.
     */
    public static void powerOffNXPIntegratedVCI() {
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())) {

            DiagLog.verbose("Power off NXP integrated vci start...");

            if (FileUtils.fileExists("/sys/devices/platform/langren_vci_gpio/hub_rst")) {
                FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/hub_rst", "0");
            }

            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/esp32_power_en", "0");

            DiagLog.verbose("Power off NXP integrated vci end...");
        }
    }

    /**
     * Sets vci_rst to 1; powerOffGDIntegratedVCI writes 0 to the same node, and
     * rebootGDIntegratedVCI writes both values in turn.
     */
    public static void powerOnGDIntegratedVCI() {
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())) {
            DiagLog.verbose("Power on integrated vci...");
            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/vci_rst", "1");
        }
    }

    /**
     * Writes vci_or_tpms_boot to 0, tpms_rst to 1 and tpms_power to 1 in that order; unlike the
     * VCI helpers it does not check isVCIIntegrated first.
     */
    public static void powerOnTPMSModule() {
        DiagLog.verbose("Power on tpms module start...");
        FileUtils.writeFile("/sys/bus/platform/drivers/langren_vci_drv/langren_vci_gpio/vci_or_tpms_boot", "0");
        FileUtils.writeFile("/sys/bus/platform/drivers/langren_vci_drv/langren_vci_gpio/tpms_rst", "1");
        FileUtils.writeFile("/sys/bus/platform/drivers/langren_vci_drv/langren_vci_gpio/tpms_power", "1");
        DiagLog.verbose("Power on tpms module end...");
    }

    public static void resetChannelInfo() {
        channelInfo = null;
    }

    public static void powerOffGDIntegratedVCI() {
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())) {
            DiagLog.verbose("Power off integrated vci...");
            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/vci_rst", "0");
        }
    }

    /**
     * Holds vci_rst at 0 for 200 ms, then sets it to 1 and waits another 200 ms, so the call
     * blocks for about 400 ms.
     */
    public static void rebootGDIntegratedVCI() {
        if (DeviceInfo.isVCIIntegrated(AppContext.getContext())) {

            DiagLog.verbose("Reboot integrated vci start...");

            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/vci_rst", "0");
            CommonUtils.sleep(200L);

            FileUtils.writeFile("/sys/devices/platform/langren_vci_gpio/vci_rst", "1");
            CommonUtils.sleep(200L);

            DiagLog.verbose("Reboot integrated vci end...");
        }
    }

    public static boolean isWildSerialsDevice() {
        return (DeviceInfo.getDeviceType(AppContext.getContext()) == DeviceType.Wild);
    }

    /**
     * Get Application Model.
     *
     * @param context
     * @return
     */
    public static String getApplicationModel(Context context) {

        String pkgName = AppUtils.getPackageName(context);

        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        String theModel = null;

        // Takes the text after the last dot and upper-cases it, e.g. a.b.tool gives TOOL. A name
        // with no dot, or whose only dot comes first, returns null.
        int pos = pkgName.lastIndexOf(".");

        if (pos > 0) {

            theModel = pkgName.substring(pos + 1).toUpperCase(Locale.ENGLISH);
        }

        return theModel;
    }

    /**
     * Get device ID.
     *
     * @param context
     * @return
     */
    public static String getDeviceID(Context context) {

        String value = "";

        // Types other than Normal and Wild keep the empty string.
        switch (getDeviceType(context)) {
            case Normal:
                value = DeviceSettings.getDeviceID(context);
                break;
            case Wild:
                value = DeviceInfoStub.getDeviceID(context);
                break;
            default:
                break;
        }

        return value;
    }

    public static String getDeviceID() {

        return getDeviceID(AppContext.getContext());
    }

    public static int getUid() {

        return getUid(AppContext.getContext());
    }


    /**
     * Looks up this package's own ApplicationInfo; -1 comes back when the package manager does not
     * know the name.
     */
    public static int getUid(Context context) {

        int uid = -1;

        try {
            uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return uid;
    }

    public static boolean setDeviceID(String value) {

        return setDeviceID(AppContext.getContext(), value);
    }

    /**
     * Set device ID.
     *
     * @param context
     * @param value
     * @return
     */
    public static boolean setDeviceID(Context context, String value) {

        boolean result = false;

        // Types other than Normal and Wild report false without storing anything.
        switch (getDeviceType(context)) {
            case Normal:
                result = DeviceSettings.setDeviceID(context, value);
                break;
            case Wild:
                result = DeviceInfoStub.setDeviceID(context, value);
                break;
            default:
                break;
        }

        return result;
    }

    public static boolean isActivated() {

        return isActivated(AppContext.getContext());
    }

    public static boolean isActivated(Context context) {

        boolean result = false;

        // Types other than Normal and Wild count as not activated.
        switch (getDeviceType(context)) {
            case Normal:
                result = DeviceSettings.isActivated(context);
                break;
            case Wild:
                result = DeviceInfoStub.isActivated(context);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Get Application Model.
     *
     * @return
     */
    public static String getApplicationModel() {

        return getApplicationModel(AppContext.getContext());
    }

    /**
     * Get device model information.
     *
     * @param context
     * @return
     */
    public static String getModel(Context context) {

        // Only null bypasses the cache, so an empty first result is cached as well.
        if (cachedModel != null)
            return cachedModel;

        String value = "";

        switch (getDeviceType(context)) {
            case Normal:
                value = DeviceSettings.getModel(context);
                break;
            case Wild:
                value = DeviceInfoStub.getModel();
                break;
            default:
                break;
        }

        cachedModel = value;

        return cachedModel;
    }

    public static String getModel() {

        return getModel(AppContext.getContext());
    }

    public static int getApiLevel() {

        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getReleaseVersion() {

        return Build.VERSION.RELEASE;
    }

    public static String getCodename() {

        return Build.VERSION.CODENAME;
    }

    /**
     * Example: release 11, level 30 and codename REL give "Android 11 (API 30) - REL".
     */
    public static String getOsVersionName() {

        int level = getApiLevel();
        String version = getReleaseVersion();
        String code = getCodename();

        return String.format("Android %s (API %d) - %s", version, level, code);
    }

    public static String getSerialNo() {

        return getSerialNo(AppContext.getContext());
    }

    /**
     * Get device serial No.
     *
     * @param context
     * @return
     */
    public static String getSerialNo(Context context) {

        String value = "";

        // Types other than Normal and Wild keep the empty string.
        switch (getDeviceType(context)) {
            case Normal:
                value = DeviceSettings.getSerialNo(context);
                break;
            case Wild:
                value = DeviceInfoStub.getSerialNo(context);
                break;
            default:
                break;
        }

        return value;
    }

    public static boolean setSerialNo(String value) {

        return setSerialNo(AppContext.getContext(), value);
    }

    public static boolean setSerialNo(Context context, String value) {

        boolean result = false;

        switch (getDeviceType(context)) {
            case Normal:
                result = DeviceSettings.setSerialNo(context, value);
                break;
            case Wild:
                result = DeviceInfoStub.setSerialNo(context, value);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns Wild on every call, as does the overload below; the dispatching getters in this
     * class call the context overload.
     */
    synchronized public static DeviceType getDeviceType() {

        return DeviceType.Wild;
    }

    /**
     * Get Device Type.
     *
     * @param context
     * @return
     */
    synchronized public static DeviceType getDeviceType(Context context) {


        return DeviceType.Wild;
    }

    public static String getCharacters(Context context) {

        String value = "";

        switch (getDeviceType(context)) {
            case Normal:
                value = DeviceSettings.getCharacters(context);
                break;
            case Wild:
                value = DeviceInfoStub.getCharacters();
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Legacy and Others leave b false; the boxed value is unboxed on return.
     */
    public static boolean isVCIIntegrated(Context context) {
        Boolean b = false;

        switch (getDeviceType(context)) {
            case Normal:
                b = DeviceSettings.isVCIIntegrated(context);
                break;
            case Wild:
                b = DeviceInfoStub.isVCIIntegrated();
                break;
            case Legacy:
            case Others:
                break;
        }

        return b;
    }

    /**
     * Reads VciType from the default preference store, giving 0 when it is unset.
     */
    public static int getIntegratedVciType() {
        return PreferenceStore.getInstance().getInt("VciType", 0);
    }

    @Deprecated
    public static boolean isSecureDiagnosticPackageSupported(Context context) {
        boolean b = false;

        switch (getDeviceType(context)) {
            case Normal:
                b = DeviceSettings.isSecureDiagnosticPackageSupported();
                break;
            case Wild:
                b = DeviceInfoStub.isSecureDiagnosticPackageSupported();
                break;
            case Legacy:
                b = DeviceInfo2.isSecureDiagnosticPackageSupported();
                break;
            case Others:
                break;
        }

        return b;
    }

    public static String getDeviceModel() {

        // The mode node path depends on isPAD02; trailing line ends are trimmed, and an empty
        // result from readAllText gives an empty string.
        String source = FileUtils.readAllText(isPAD02() ? "/sys/devices/platform/soc/a800000.ssusb/mode" :
                "/sys/devices/platform/ff2c0000.syscon/ff2c0000.syscon:usb2-phy@100/otg_mode");

        if (TextUtils.isEmpty(source))
            return "";

        return CommonUtils.trimEndLines(source);
    }

    /**
     * Each power query fetches PowerManager from the application context on every call.
     */
    public static boolean isInteractive() {
        return ((PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isDeviceInIdleMode() {
        return ((PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
    }

    /**
     * Returns the wlan0 MAC address as upper-case hex with no separators, e.g. bytes 0A 1B 2C 3D
     * 4E 5F give 0A1B2C3D4E5F. It is empty when enumeration fails, there is no wlan0, or that
     * interface reports no hardware address.
     */
    public static String getHwidParameter() {

        List<NetworkInterface> interfaces = null;

        try {
            // getNetworkInterfaces can return null, which Collections.list cannot take, so the
            // null check guards the conversion.
            if (NetworkInterface.getNetworkInterfaces() != null)
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        if (interfaces == null || interfaces.size() == 0)
            return "";

        String hwidParameter = "";

        // Use the MAC address of wlan0 without separators
        for (NetworkInterface nif : interfaces) {
            if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

            byte[] macBytes = null;

            try {
                macBytes = nif.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            if (macBytes == null || macBytes.length == 0) continue;

            StringBuilder sb = new StringBuilder();
            for (byte b : macBytes) {
                // Formatter treats a negative Byte as unsigned for %X, so a byte of -16 prints as
                // F0 and each byte yields exactly two digits.
                sb.append(String.format(Locale.ENGLISH, "%02X:", b));
            }

            if (sb.length() > 0) {
                // Drops the colon left after the last byte before the separators are stripped
                // below.
                sb.deleteCharAt(sb.length() - 1);
            }

            String mac = sb.toString();
            if (TextUtils.isEmpty(mac)) continue;

            hwidParameter = mac.trim().replace(":", "");
            break;
        }

        return hwidParameter;
    }

    public static String getProductVersion() {

        return getReleaseVersion();
    }

    public static boolean isPAD01() {
        // The property is read only on the first call; the boolean stays fixed for the rest of the
        // process.
        if (pad01Flag == null)
            pad01Flag = TextUtils.equals("PAD01", DeviceInfo.getDraroNexModel());

        return pad01Flag != null && pad01Flag;
    }

    public static boolean isPAD02() {
        if (pad02Flag == null)
            pad02Flag = TextUtils.equals("PAD02", DeviceInfo.getDraroNexModel());

        return pad02Flag != null && pad02Flag;
    }

    public static String getDraroNexModel() {
        return SystemProperties.getString("ro.system.draronex.model", "");
    }

    /**
     * Sets the JVM default locale and this context's resource configuration from a language tag.
     * With a dash, the part after it chooses the locale: cn gives simplified Chinese, tw or hk
     * traditional Chinese, br Brazilian Portuguese, and any other value keeps only the language,
     * so fr-CA becomes fr. Without a dash, vn is mapped to vi and the tag is otherwise used as the
     * language.
     */
    public static void updateConfiguration4Local(final Context context, final String language) {
        if (TextUtils.isEmpty(language)) return;

        Configuration configuration = null;

        Locale locale = null;

        // indexOf > 0 sends a tag that begins with a dash, such as -cn, to the single-language
        // branch.
        if (language.indexOf("-") > 0) {
            String[] langs = language.split("-");

            switch (langs[1].toLowerCase(Locale.ENGLISH)) {
                case "cn":
                    locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "tw":
                case "hk":
                    locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "br":
                    locale = new Locale("pt", "BR");
                    break;
                default:
                    locale = new Locale(langs[0].toLowerCase(Locale.ENGLISH));
                    break;
            }
        } else {
            String temp = TextUtils.equals(language, "vn") ? "vi" : language;
            locale = new Locale(temp.toLowerCase(Locale.ENGLISH));
        }

        Locale.setDefault(locale);
        configuration = context.getResources().getConfiguration();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        configuration.setLocale(locale);

        // updateConfiguration changes the Resources object in place, so only resources loaded
        // after this call use the new locale.
        context.getResources().updateConfiguration(configuration, dm);
    }
}
