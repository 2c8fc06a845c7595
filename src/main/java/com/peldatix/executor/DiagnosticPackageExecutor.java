/*
 * Runs two package actions on a worker pool: it reports the cached local package list and the
 * tree-model info as global JavaScript events, and it uninstalls a package by id. Reading the list
 * coordinates with cache writers through the cache's monitor, a spin flag and treeLock, and fills
 * the summary on a miss. Uninstall goes through the package manager's service client under its
 * monitor, then asks the updater to refresh and drops the package's download record.
 */
package com.peldatix.executor;

import android.text.TextUtils;

import app.packagecache.LocalPackageCache;
import com.peldatix.JavascriptEvent;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticPackageExecutor extends ActionExecutor {

    public DiagnosticPackageExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void getLocalPackages(CallbackContext callbackContext, JSONArray args){
        // Args are not read here; results reach the page through the plugin's global events, not
        // through callbackContext.
        submitInThreadPool(callbackContext, () -> runLocalPackageList());
    }

    public void uninstallPackage(CallbackContext callbackContext, JSONArray args){
        submitInThreadPool(callbackContext, () -> runUninstall(args));
    }

    private void runLocalPackageList(){
        LocalPackageCache cache = BaseApplicationPlugin.draroNexContext.localPackageCache;
        String packageList;
        synchronized (cache) {
            // getTreeCount rises on every call, while getTreeHitCount below rises only when the
            // summary was already filled.
            cache.getTreeCount.incrementAndGet();
            // busy-wait until no writer is updating the cache
            while (cache.spinLock.get()) {
            }
            synchronized (cache.treeLock) {
                if (TextUtils.isEmpty(cache.selectedNodeSummary)) {
                    cache.requestTree();
                } else {
                    cache.getTreeHitCount.incrementAndGet();
                }
                cache.logHitRate();
                packageList = cache.selectedNodeSummary;
            }
        }
        if(TextUtils.isEmpty(packageList)){
            // An empty or unfilled summary is reported as an empty JSON array rather than skipped.
            packageList="[]";
        }
        if (!TextUtils.isEmpty(packageList)) {
            JavascriptEvent event = new JavascriptEvent<>();
            event.setCode("LOCAL_PACKAGE_LIST");
            event.setData(1234);
            event.setFrom("PackageManager");
            // The serialized event's 1234 text is replaced with the package list, so the list's
            // JSON goes into the event as raw text rather than as the number set above.
            getPlugin().retGlobalResult(event.toString().replace("1234", packageList));
        }
        // Tree-model info goes out as a second event only when buildTpmsJson returns non-empty
        // text.
        String tpmInfo = BaseApplicationPlugin.draroNexContext.localPackageCache.buildTpmsJson();
        if (!TextUtils.isEmpty(tpmInfo)) {
            JavascriptEvent event = new JavascriptEvent<>();
            event.setCode("LOCAL_TP_MODEL_INFO");
            event.setData(1234);
            event.setFrom("PackageManager");
            getPlugin().retGlobalResult(event.toString().replace("1234", tpmInfo));
        }
    }
    private static void runUninstall(JSONArray args){
        try {
            // Stays empty when args is null, the first entry is null, or reading it throws; the
            // service call is then skipped, but the update request and record removal below still
            // run with the empty id.
            String packageId = "";
            if (args != null) {
                try {
                    if (!args.isNull(0)
                        && args.length() > 0) {
                        packageId = args.getString(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DiagnosticPackageManager packageManager = BaseApplicationPlugin.draroNexContext.packageManager;
            synchronized (packageManager) {
                if (!TextUtils.isEmpty(packageId)) {
                    packageManager.serviceClient.call("draronex.dpack.uninstall", packageId, "");
                }
            }
            BaseApplicationPlugin.draroNexContext.packageUpdater.requestUpdate(Boolean.FALSE);
            BaseApplicationPlugin.draroNexContext.downloadManager.removeDownloadRecord(packageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void runLocalPackageList(DiagnosticPackageExecutor executor) { executor.runLocalPackageList(); }
    public static void notifyPackageChanged(JSONArray args) { runUninstall(args); }
}
