/*
 * Handles app-update actions from the JavaScript side. A deprecated version check asks the updater
 * manager for an update when authorized and logged in, and otherwise answers the
 * VERSION_CHECK_RESULT event with an error-coded OperatingResult. A second action opens the app's
 * Google Play page in a browser. Both run on the executor's thread pool.
 */
package com.peldatix.executor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

public class Upgrade4AppExecutor extends ActionExecutor {

    public Dialog webViewDialog = null;

    public Upgrade4AppExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    // VERSION_CHECK_RESULT
    @Deprecated
    public void checkUpdateVersionInfo(CallbackContext callbackContext, JSONArray jsonArray) {
        submitInThreadPool(callbackContext, () -> invokeCheckUpdateVersionInfo());
    }

    private void invokeCheckUpdateVersionInfo() {

        // Without authorization the check answers error 20001 and stops before looking at login
        // state.
        if(!BaseApplicationPlugin.draroNexContext.isAuthorized()){
            OperatingResult<String> result = new OperatingResult<>();
            result.ErrorCode = 20001;
            result.Message = "ERR_CLOUD_CONNECTION_LOST";
            retGlobalResult("VERSION_CHECK_RESULT", result);
            return;
        }

        // An update is requested only when settings hold a user, a login result exists and the
        // login manager needs no authorization. This branch sends no VERSION_CHECK_RESULT itself.
        if (null != getApp().settings.user && null != BaseApplicationPlugin.draroNexContext.loginManager.loginResult && !BaseApplicationPlugin.draroNexContext.loginManager.needsAuthorization) {
            BaseApplicationPlugin.draroNexContext.updaterManager.requestUpdate(false);
        } else {
            // Any other login state answers error 20003 instead.
            OperatingResult<String> result = new OperatingResult<>();
            result.ErrorCode = 20003;
            result.Message = "DO NOT NEED UPDATE";
            retGlobalResult("VERSION_CHECK_RESULT", result);
        }
    }


    @SuppressLint("QueryPermissionsNeeded")
    public void checkAppVersionFromGooglePlay(CallbackContext callbackContext, JSONArray data) {
        submitInThreadPool(() -> invokeCheckAppVersionFromGooglePlay(callbackContext));
    }

    private void invokeCheckAppVersionFromGooglePlay(CallbackContext callbackContext) {
        // The store page address is built from this app's own package name.
        String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id="
                + AppUtils.getPackageName(getActivity());
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL));
            // The flag is needed because the activity is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 必须的
            // Targets com.android.browser only. If no such activity exists,
            // ActivityNotFoundException sends the same address to AppUtils.openUri instead.
            intent.setPackage("com.android.browser");
            AppContext.getContext().startActivity(intent);

        } catch (android.content.ActivityNotFoundException anfe) {
            AppUtils.openUri(GOOGLE_PLAY_URL, "", getActivity());
            anfe.printStackTrace();
        }

        // Answers true after either path, so the reply does not say which way the page was opened.
        retResult(callbackContext, true);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeCheckUpdateVersionInfo(Upgrade4AppExecutor executor) { executor.invokeCheckUpdateVersionInfo(); }
    public static void invokeCheckAppVersionFromGooglePlay(Upgrade4AppExecutor executor, CallbackContext callbackContext) { executor.invokeCheckAppVersionFromGooglePlay(callbackContext); }
}
