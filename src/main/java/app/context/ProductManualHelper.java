/*
 * Resolves the apps or documents behind certain virtual subscription package names. The product
 * manual's download URL is looked up per culture and device serial: it is fetched through the
 * updater when the network is ready, kept as JSON in PreferenceStore, and mapped to a file in the
 * Downloads folder. Whether that file exists decides if the manual counts as openable. Other
 * virtual names launch installed apps, and virtual package URLs come from the cloud service and
 * are memoised in the shared static cache. Both URL lookups are synchronized on the class, so the
 * two never run at once.
 */
package app.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.result.ProductHelpManual;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import prefs.PreferenceStore;
import diag.log.DiagLog;
import app.archive.FileUtils;

import java.util.HashMap;
import java.util.Locale;

public final class ProductManualHelper {


    /**
     * Maps manual cache keys or package ids to download URLs for the life of the process, and this
     * class never removes entries.
     */
    public static HashMap cache = new HashMap<String, String>();

    public static String buildManualCacheKey(String culture) {
        // The serial number enters the key only when non-empty, so stored manuals are kept apart
        // per device as well as per culture.
        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());

        String cacheKey = androidx.activity.b_2.t("LXH_VIR_PRODUCT_MANUAL_")
                .append(culture.toUpperCase(Locale.ENGLISH)).toString();
        if(!TextUtils.isEmpty(serialNo)) {
            cacheKey = androidx.activity.b_2.o(serialNo, "_", cacheKey);
        }

        return cacheKey;
    }

    public static ProductHelpManual parseProductManual(String cacheKey) {
        try {
            // A missing key yields "" and so null, and malformed JSON is caught and also gives
            // null.
            String manual = PreferenceStore.getInstance().getString(cacheKey, "");
            if (!TextUtils.isEmpty(manual)) {
                return (ProductHelpManual) JSON.parseObject(manual, ProductHelpManual.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String buildManualFilePath(DraroNexContext context, String productManualUrl) {
        String productManualPath = null;
        // The file name is everything after the URL's last '/', so ".../docs/m.pdf" gives m.pdf. A
        // URL without '/' is used whole because lastIndexOf returns -1, and an empty URL gives
        // null.
        if(!TextUtils.isEmpty(productManualUrl)) {
            productManualPath = androidx.activity.b_2.w(
                    context.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    "/")
                    .append(productManualUrl.substring(productManualUrl.lastIndexOf("/") + 1))
                    .toString();
        }
        return productManualPath;
    }

    //  打开虚拟订阅包的名称有：
    // LXH_VIR_OBDPREVIEW：  obd客户端
    // LXH_VIR_PRODUCT_MANUAL：  产品说明书
    // LXH_VIR_SCREENRECORDER：  录屏软件
    public static boolean openVirtualPackage(DraroNexContext context, String vPackage) {
        if (TextUtils.isEmpty(vPackage)) return false;
        String packageName = "";
        switch (vPackage) {
            case "LXH_VIR_OBDPREVIEW":
                packageName = "com.ralmezo.padpreview";
                break;
            case "LXH_VIR_SCREENRECORDER":
                packageName = "com.communication.endoscope";
                break;
            // Nothing is launched for the manual: the method reports true only when its file is
            // already downloaded, and otherwise packageName stays empty and false is returned.
            // Resolving the path may reach the network through getProductManualUrl.
            case "LXH_VIR_PRODUCT_MANUAL":
                if(FileUtils.fileExists(buildManualFilePath(context, getProductManualUrl(context)))) {
                    return true;
                }
                break;
        }
        // Unrecognised names also leave packageName empty.
        if(TextUtils.isEmpty(packageName)) return false;
        if (AppUtils.isPackageExists(context.context, packageName)) {
            Context ctx = context.context;
            try {
                Intent intent = null;

                // With a launch intent, an explicit MAIN/LAUNCHER intent to that activity is
                // built, and NEW_TASK is required because the start comes from a non-Activity
                // context. Without one, the package name itself becomes the intent action.
                Intent launchPackageIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
                if(launchPackageIntent != null) {
                    String launchActivity = launchPackageIntent.getComponent().getClassName();
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(new ComponentName(packageName, launchActivity));
                } else {
                    intent = new Intent();
                    intent.setAction(packageName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Passes this app's own package name to the started app under "dependPackage".
                intent.putExtra("dependPackage", ctx.getPackageName());
                ctx.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public static synchronized String getProductManualUrl(DraroNexContext context) {
        String culture = "";
        try {
            // Any failure reading the profile or its culture leaves culture empty, so the key then
            // carries no culture suffix.
            culture = context.getUserProfile().getCulture().toUpperCase(Locale.ENGLISH);
        } catch (Exception ignored) {
        }

        String cacheKey = buildManualCacheKey(culture);
        String productManualUrl = (String) cache.get(cacheKey);

        // 获取本地产品说明书
        ProductHelpManual localManual = parseProductManual(cacheKey);

        if (context.settings.state.isNetworkReady()) {
            StateResult result = context.updaterManager.fetchHelpManual();
            if (result != null && result.data != null) {
                productManualUrl = ((ProductHelpManual) result.data).downloadUrl;

                // 手册版本有更新, 删除旧的手册
                if( localManual != null && !TextUtils.equals(localManual.version, ((ProductHelpManual) result.data).version) ) {
                    String localFilePath = buildManualFilePath(context, localManual.downloadUrl);
                    if(FileUtils.fileExists(localFilePath)) {
                        FileUtils.deleteFile(localFilePath);
                    }
                }

                cache.put(cacheKey, productManualUrl);
                PreferenceStore.getInstance().putString(cacheKey, JSON.toJSONString(result.data));
                // The URL is also stored under a key with no culture or serial, which serves as
                // the last-resort fallback below.
                PreferenceStore.getInstance().putString("LXH_VIR_PRODUCT_MANUAL", ((ProductHelpManual) result.data).downloadUrl);

            } else {
                Log.e("i", "detectProductManualDownloadUrl err: no data");
            }
        }

        // Re-reading the stored record makes it the source of the URL, whether it was just fetched
        // or saved on an earlier run.
        ProductHelpManual manual = parseProductManual(cacheKey);
        if( manual != null ) {
            productManualUrl = manual.downloadUrl;
        } else {
            productManualUrl = null;
        }

        if (TextUtils.isEmpty(productManualUrl)) {
            productManualUrl = PreferenceStore.getInstance().getString("LXH_VIR_PRODUCT_MANUAL", "");
        }

        if (TextUtils.isEmpty(productManualUrl)) {
            DiagLog.error("detect product manual download url no network.");
        }

        return productManualUrl;
    }

    public static synchronized String getVirtualPackageUrl(DraroNexContext context, String packageId) {
        // A cached URL is reused without the network. Only a miss with a ready network reaches the
        // cloud service, and only successful results are cached, so a failure is retried on the
        // next call. Returns null when nothing is found.
        String url = (String) cache.get(packageId);
        if (TextUtils.isEmpty(url)) {
            if (context.settings.state.isNetworkReady()) {

                StateResult result = CloudServices.getInstance().getUpgradeSvc().getVirtualPackageUrl(packageId);
                if (result != null && result.isSuccess()) {
                    url = (String) result.data;
                    cache.put(packageId, url);
                }
            } else {
                DiagLog.error("detect virtual package download url no network.");
            }
        }
        return url;
    }
}
