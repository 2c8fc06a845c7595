/*
 * Collects static helpers that read package metadata through PackageManager, start activities,
 * services and system settings screens through Intents, check running services, resolve host names
 * and send a content URI to the print framework. Most launch helpers go through the two
 * launchActivity overloads, which turn a null intent or any thrown exception into false instead of
 * passing it on. The package-metadata methods that take no Context, along with isX2 and
 * serverIsRunning, get one from AppContext.getContext(), so that context must be available before
 * they are called. The only shared state is the static currentAppPackageName, which
 * setCurrentAppPackageName fills once.
 */
package com.draronex.diagnostic.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import diag.log.DiagLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public final class AppUtils {
    /**
     * Set by setCurrentAppPackageName only while still null; being public and non-final, it can
     * also be assigned directly, which bypasses that once-only rule.
     */
    public static String currentAppPackageName;
    /**
     * Finds the first launcher activity declared by packageName and starts it with an explicit
     * component. It returns false for an empty name, a package that is not installed, or a package
     * with no MAIN/LAUNCHER activity. No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in
     * must be able to start activities without it, such as an Activity.
     */
    public static boolean openPackage(final Context context, final String packageName) {
        if (TextUtils.isEmpty((CharSequence)packageName)) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            // NameNotFoundException here means the package is not installed; packageInfo then
            // stays null and the method ends by returning false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            packageInfo = null;
        }
        Intent launchIntent = null;
        if (packageInfo != null) {
            final Intent resolveIntent = new Intent("android.intent.action.MAIN", (Uri)null);
            resolveIntent.addCategory("android.intent.category.LAUNCHER");
            resolveIntent.setPackage(packageInfo.packageName);
            final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
            // If the query returns null, the implicit MAIN/LAUNCHER intent restricted to the
            // package is kept as the fallback; a non-null list replaces it below.
            launchIntent = resolveIntent;
            if (apps != null) {
                // Only the first match is used, and an empty list leaves launchIntent null so the
                // method returns false; the fresh intent with an explicit ComponentName pins the
                // exact activity that was resolved.
                final ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
                launchIntent = null;
                if (ri != null) {
                    final String packageName2 = ri.activityInfo.packageName;
                    final String className = ri.activityInfo.name;
                    final Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName(packageName2, className));
                    launchIntent = intent;
                }
            }
        }
        if (context != null && launchIntent != null) {
            context.startActivity(launchIntent);
            return true;
        }
        return false;
    }

    public static void disableApplicationComponent(Context context, ComponentName componentName) {
        PackageManager packageManager = context.getPackageManager();
        // State 2 is COMPONENT_ENABLED_STATE_DISABLED and flag 1 is DONT_KILL_APP, so the owning
        // app keeps running while the component is turned off; changing another app's components
        // needs the CHANGE_COMPONENT_ENABLED_STATE permission, otherwise a SecurityException
        // reaches the caller.
        packageManager.setComponentEnabledSetting(componentName, 2, 1);
    }

    public static void enableApplicationComponent(Context context, ComponentName componentName) {
        PackageManager packageManager = context.getPackageManager();
        // State 1 is COMPONENT_ENABLED_STATE_ENABLED, again with DONT_KILL_APP; an explicit
        // enabled state overrides what the manifest declares.
        packageManager.setComponentEnabledSetting(componentName, 1, 1);
    }

    public static Intent getAppOpenIntentByPackageName(Context context, String packageName) {
        // Returns null when the package is missing or has no launcher entry, so callers must check
        // the result before starting it.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static String getCurrentAppPackageName() {
        // Returns null until setCurrentAppPackageName or a direct assignment supplies a value.
        return currentAppPackageName;
    }

    /**
     * Obtain the package name of Application
     */
    public static String getPackageName() {
        // Falls back to the empty string when the lookup throws; getVersionCode and
        // getVersionCodeEx pass this result on, and a failed lookup there also ends in 0.
        String mPackageName = "";
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = AppContext.getContext()
                    .getPackageManager()
                    .getPackageInfo(AppContext.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null && mPackageInfo.packageName != null) {
            mPackageName = mPackageInfo.packageName;
        }
        return mPackageName;
    }

    /**
     * Obtain the package name of Application
     */
    public static String getPackageName(final Context context) {
        // Same lookup as the no-argument overload, but through the given context instead of
        // AppContext.
        String mPackageName = "";
        PackageInfo mPackageInfo = null;

        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        if (mPackageInfo != null && mPackageInfo.packageName != null) {
            mPackageName = mPackageInfo.packageName;
        }
        return mPackageName;
    }

    public static String getVerName(Context context) {
        try {
            // versionName can be null when the manifest declares none; only a missing package
            // yields the empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get the version number of APP
     */
    public static int getVersionCode() {
        // Reads the int versionCode field, which holds only the lower 32 bits of the full version
        // code; getVersionCodeEx returns the full long value.
        int mVersionCode = 0;
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = AppContext.getContext()
                    .getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null) {
            mVersionCode = mPackageInfo.versionCode;
        }
        return mVersionCode;
    }

    /**
     * Get the version number of APP
     */
    public static int getVersionCode(final Context context) {
        int mVersionCode = 0;
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null) {
            mVersionCode = mPackageInfo.versionCode;
        }
        return mVersionCode;
    }

    /**
     * Get the version number of APP
     */
    public static int getVersionCode(Context context, String packageName) {
        // Looks up any installed package by name; 0 means it was not found, which callers cannot
        // tell apart from a package whose version code is 0.
        int mVersionCode = 0;
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null) {
            mVersionCode = mPackageInfo.versionCode;
        }
        return mVersionCode;
    }

    /**
     * Get the version number of APP
     */
    public static long getVersionCodeEx() {
        // getLongVersionCode exists only from API level 28 and combines versionCodeMajor in the
        // upper 32 bits with versionCode in the lower 32.
        long mVersionCode = 0;
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = AppContext.getContext()
                    .getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null) {
            mVersionCode = mPackageInfo.getLongVersionCode();
        }
        return mVersionCode;
    }

    /**
     * Get the version name of APP
     */
    public static String getVersionName() {
        // mVersionName starts as the empty string but becomes null if the package declares no
        // versionName.
        String mVersionName = "";
        PackageInfo mPackageInfo = null;
        try {
            mPackageInfo = AppContext.getContext()
                    .getPackageManager()
                    .getPackageInfo(AppContext.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        if (mPackageInfo != null) {
            mVersionName = mPackageInfo.versionName;
        }
        return mVersionName;
    }

    public static void goLauncher3(Context context) {
        try {
            // Starts the platform Launcher3 home activity by explicit class only when that package
            // is installed, and does nothing otherwise; any failure, such as a missing activity
            // class, is printed and swallowed, so callers get no result.
            if(isPackageExists(context, "com.android.launcher3")){
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setClassName("com.android.launcher3", "com.android.launcher3.Launcher");
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void installApp(final Context context, final String packageName, final String apkPath){

    }

    /**
     * Returns true when the name resolves; InetAddress.getByName blocks during the lookup, on
     * Android's main thread it raises NetworkOnMainThreadException, which the Throwable branch
     * turns into false, and a literal IP address is accepted without any DNS query.
     */
    public static boolean isAvailableByDns(String url){
        if (TextUtils.isEmpty(url))
            return false;

        // For http and https addresses only the host is kept; scheme, port and path are dropped.
        if(url.startsWith("http://") || url.startsWith("https://")) {
            url = Uri.parse(url).getHost();
            if (TextUtils.isEmpty(url))
                return false;
        }

        try {
            InetAddress server = InetAddress.getByName(url);
            if (server != null) {
                return true;
            } else
                return false;
        }catch (UnknownHostException dnsEx) {
            dnsEx.printStackTrace();
            return false;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * An unknown package surfaces as NameNotFoundException and maps to false; on Android 11 and
     * later, packages hidden by package-visibility rules are reported the same way, so false can
     * also mean not visible.
     */
    public static boolean isPackageExists(Context context, String packageName){
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        }
        catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    /**
     * Matches each running service by its exact class name only, ignoring its package; on Android
     * 8 and later getRunningServices returns only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service without a cap.
        for (ActivityManager.RunningServiceInfo s : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (s.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isX2(){
        boolean bRet=false;
        // Compares the model that DeviceInfo reports for the application context with the fixed
        // string, exactly and case-sensitively; a null model gives false.
        String mod= DeviceInfo.getApplicationModel(AppContext.getContext());
        if(TextUtils.equals(mod,"X2")){
            bRet=true;
        }
        return bRet;
    }

    /**
     * A null intent gives false without trying; any exception from starting, such as
     * ActivityNotFoundException when nothing handles the intent, is printed and reported as false.
     */
    public static boolean launchActivity(final Intent intent, final Activity activity, final int requestCode) {
        if (intent != null) {
            try {
                activity.startActivityForResult(intent, requestCode);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same contract as the Activity overload but with no result; a non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK on the intent, which the settings, URI and browsing helpers here set.
     */
    public static boolean launchActivity(final Intent intent, final Context context) {
        if (intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean launchMainActivity(final String packageName, final Activity context, final int requestCode) {
        // getLaunchIntentForPackage returns null for a missing package or one without a launcher
        // entry, which launchActivity reports as false.
        return launchActivity(context.getPackageManager().getLaunchIntentForPackage(packageName), context, requestCode);
    }

    public static boolean launchMainActivity(final String packageName, final Context context) {
        return launchActivity(context.getPackageManager().getLaunchIntentForPackage(packageName), context);
    }

    public static boolean openApp(String item, Context context) {
        if (TextUtils.isEmpty(item)) return false;

        // Maps a symbolic item name to a helper; only "SystemSettings" is recognized, and any
        // other name returns false, as an empty one does above.
        switch (item) {
            case "SystemSettings":
                return openSystemSettings(context);
            default:
                return false;
        }
    }

    public static boolean openBluetoothSetting(final Activity activity, final int requestCode) {
        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the settings screen out of the recents list;
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flag);
        return launchActivity(intent, activity, requestCode);
    }

    public static boolean openBluetoothSetting(final Context context) {
        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flag);
        return launchActivity(intent, context);
    }


    /**
     * Start guide
     *
     * @return always true
     */
    public static boolean openGuide(Context context) {
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts a fixed component by explicit package and class without the launchActivity
        // wrapper, so a missing component throws ActivityNotFoundException to the caller instead
        // of returning false.
        mIntent.setComponent(new ComponentName("com.d.padinitwizard", "com.d.padinitwizard.FirstActivity"));
        context.startActivity(mIntent);
        return true;
    }

    public static boolean openSystemSettings(Context context) {
        Intent intent = new Intent("android.settings.SETTINGS");
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flag);
        return launchActivity(intent, context);
    }


    /**
     * Open the file according to the file URI
     *
     * @param uri file uri
     * @return true: success false: failure
     */
    public static boolean openUri(final String uri, final String mimeType, final Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Names ending in .apk or .app are passed to installApp as a path, and true is returned as
        // soon as installApp returns, without launching any activity.
        if(StringChecks.endWithIgnoreCase(uri, ".apk") || StringChecks.endWithIgnoreCase(uri, ".app")){
            final File apkFile =
                    uri.startsWith("file://") ? new File(uri.substring(7)) : new File(uri);
            installApp(context, getPackageName(), apkFile.getPath());
            return true;
        }
        else {
            Uri dataUri;
            String dataMimeType = mimeType;
            // A PDF is shared through FileProvider instead of as a file URI; the authority passed
            // is the package name, so a provider with that authority must be declared, and the
            // file must lie under its configured paths or getUriForFile throws
            // IllegalArgumentException.
            if(StringChecks.endWithIgnoreCase(uri, ".pdf")){
                final File uriFile =
                        uri.startsWith("file://") ? new File(uri.substring(7)) : new File(uri);
                dataUri = FileProvider.getUriForFile(context, getPackageName(), uriFile);
                // Gives the receiving viewer temporary read access to the content URI; without it
                // the viewer cannot open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // For PDFs the caller's mimeType is replaced.
                dataMimeType = "application/pdf";
            }
            else if(uri.startsWith("http")){
                dataUri = Uri.parse(uri);
            }
            else{
                // Any other local path or scheme is logged and rejected.
                DiagLog.errorAlways("AppUtils can not open: %s...", uri);
                return false;
            }

            // With no MIME type the receiver is chosen from the URI alone; setDataAndType is
            // needed otherwise, because setting data and type in separate calls makes each clear
            // the other.
            if(!TextUtils.isEmpty(dataMimeType))
                intent.setDataAndType(dataUri, dataMimeType);
            else
                intent.setData(dataUri);

            return launchActivity(intent, context);
        }
    }


    public static boolean openWifiSetting(Context context) {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.setFlags(flag);
        return launchActivity(intent, context);
    }

    /**
     * Sends the content at uri to the print framework as a single document: layout reports an
     * unknown page count, and writing copies the bytes unchanged to the print destination. A null
     * context or uri does nothing, and the uri must be readable through the context's
     * ContentResolver.
     */
    public static void printReportPDF(Context context, Uri uri){
        if(context == null || uri == null)
            return;

        ((PrintManager)context.getSystemService(Context.PRINT_SERVICE)).print("Print Report PDF", new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // "test.pdf" is the document name the print system shows; -1 is
                // PAGE_COUNT_UNKNOWN, and the true argument marks the layout as changed so that a
                // write is requested.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("test.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(-1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // try-with-resources closes both the input stream and the stream on the
                // destination descriptor, even when copying fails.
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(destination.getFileDescriptor());){
                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // read returns -1 at end of stream; copying in 1024-byte chunks avoids loading
                    // the whole file into memory.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    // Reports ALL_PAGES whatever pages were requested, because the file is passed
                    // through untouched.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
                catch(IOException ioEx){
                    ioEx.printStackTrace();
                    // The failure reaches the print framework with the exception message, which
                    // can be null.
                    callback.onWriteFailed(ioEx.getMessage());
                }
            }
        }, new PrintAttributes.Builder().build());
    }

    /**
     * Same class-name check as isServiceRunning, but through AppContext; a null serverName throws
     * NullPointerException as soon as any service is listed.
     */
    public static boolean serverIsRunning(String serverName){
        ActivityManager mActivityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> listServiceInfo = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        if(listServiceInfo.size() > 0){
            for(ActivityManager.RunningServiceInfo info : listServiceInfo){
                if(serverName.equals(info.service.getClassName()))
                    return true;
            }
        }
        return false;
    }

    public static void setCurrentAppPackageName(final String packageName){
        // Only the first non-null value sticks and later calls are ignored; a null argument leaves
        // the field null, so a later call can still set it.
        if(currentAppPackageName == null)
            currentAppPackageName = packageName;
    }

    public static void showActionBar(Context context) {
        Intent intent = new Intent();
        // Sends an implicit broadcast with this custom action and no extras; whether anything
        // reacts depends on the receivers on the device.
        intent.setAction("com.android.systembar.show");
        context.sendBroadcast(intent);
    }

    public static ComponentName startService(Context context, Class<?> serviceClass) {
        // Returns the started service's component, or null when no such service exists; from
        // Android 8, starting a service while the app is in the background throws
        // IllegalStateException.
        return context.startService(new Intent(context, serviceClass));
    }

    public static boolean stopService(Context context, Class<?> serviceClass) {
        Intent intent = new Intent();
        intent.setClass(context, serviceClass);
        // Returns true only if a running service was actually stopped.
        return context.stopService(intent);
    }

    public static boolean webBrowsing(Context context, String UrlPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uri.parse does not check the string; if no app can view the address, launchActivity
        // returns false.
        Uri uri = Uri.parse(UrlPath);
        intent.setData(uri);
        return launchActivity(intent, context);
    }

    public static void requestSettingsWritePermission(Context context){
        // Settings.System.canWrite needs API level 23; the settings screen opens only when write
        // access is missing, and the method returns without waiting for the user's choice.
        boolean settingCanWrite = Settings.System.canWrite(context);
        if(!settingCanWrite) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: URI opens this app's own entry on the write-settings screen;
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when version1 ranks above version2 under a length-first rule: the longer
     * string wins, and equal lengths are compared character by character ignoring case. For
     * example, "1.10" against "1.9" is true because 4 > 3, "2.0" against "1.9" is true because '2'
     * > '1', and equal strings or a null argument give false.
     */
    public static boolean compareStandardVersions(String version1, String version2){
        if(version1 == null || version2 == null)
            return false;

        if(version1.length() > version2.length()){
            return true;
        }
        else if(version1.length() < version2.length()){
            return false;
        }
        else{
            return version1.compareToIgnoreCase(version2) > 0;
        }
    }
}
