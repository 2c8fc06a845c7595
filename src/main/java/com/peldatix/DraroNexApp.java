/*
 * Sets up the application, but only in the app's main process. It registers an activity lifecycle
 * tracker and loads secondary dex files on VMs that lack multidex support. It then initializes
 * AppContext and installs a crash screen configuration for CustomActivityOnCrash. When the process
 * terminates, it unregisters the network callback and the lifecycle tracker that setup registered.
 */
package com.peldatix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.b_2;

import app.context.EnvironmentApplication;
import app.handlers.ActivityLifecycleTracker;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.model.UserProfile;
import com.ralmezo.ANYMOBIL.R;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.HashSet;

import crashconfig.AppConfig;
import crashhandler.ConfigHolder;
import multidex.MultiDexInstaller;

public class DraroNexApp extends EnvironmentApplication {
    /**
     * Delegates to the inherited environmentBuilder without a null check, unlike
     * unregisterCallbacks, which guards the same field.
     */
    public final UserProfile getUserProfile() {
        return this.environmentBuilder.getUserProfile();
    }

    /**
     * Assigned only in the main process, so it stays null elsewhere; unregisterCallbacks checks
     * for that.
     */
    public ActivityLifecycleTracker lifecycleTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // A secondary process still runs super.onCreate but skips everything below: no tracker, no
        // dex install and no crash configuration.
        if (!isMainProcess()) return;
        Log.d("DraroNexApp", "onCreate: =============false");
        lifecycleTracker = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);

        // Install the secondary dex files when the VM has no multidex support
        HashSet installedApks = MultiDexInstaller.installedApks;
        Log.i("MultiDex", "Installing application");
        // When the VM loads secondary dex files itself, nothing is patched here.
        if (MultiDexInstaller.vmMultidexCapable) {
            Log.i("MultiDex", "VM has multidex support, MultiDex support library is disabled.");
        } else {
            try {
                ApplicationInfo applicationInfo = null;
                // getApplicationInfo can throw on a test Context; catching it leaves
                // applicationInfo null, so the branch below only logs instead of installing.
                try {
                    applicationInfo = getApplicationInfo();
                } catch (RuntimeException e) {
                    Log.w("MultiDex",
                            "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                            e);
                }
                if (applicationInfo == null) {
                    Log.i("MultiDex",
                            "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
                } else {
                    // Passes the installed APK path (sourceDir) and the app's private data
                    // directory as the install source and working location.
                    MultiDexInstaller.doInstallation(this, new File(applicationInfo.sourceDir),
                            new File(applicationInfo.dataDir));
                    Log.i("MultiDex", "install done");
                }
            } catch (Exception e) {
                // Any install failure is logged and rethrown as a RuntimeException carrying the
                // original message, which aborts application start.
                Log.e("MultiDex", "MultiDex installation failure", e);
                throw new RuntimeException(b_2.t("MultiDex installation failed (")
                        .append(e.getMessage()).append(").").toString());
            }
        }

        AppContext.init(this);
        this.settings.enabled = false;

        // Crash handler configuration: start from the current one, then override
        AppConfig defConfig = ConfigHolder.config;
        AppConfig config = new AppConfig();
        AppConfig.setBackgroundMode(config, AppConfig.getBackgroundMode(defConfig));
        AppConfig.setEnabled(config, AppConfig.isEnabled(defConfig));
        AppConfig.setShowErrorDetails(config, AppConfig.isShowErrorDetails(defConfig));
        AppConfig.setShowRestartButton(config, AppConfig.isShowRestartButton(defConfig));
        AppConfig.setLogErrorOnRestart(config, AppConfig.isLogErrorOnRestart(defConfig));
        AppConfig.setTrackActivities(config, AppConfig.isTrackActivities(defConfig));
        AppConfig.setMinTimeBetweenCrashesMs(config, AppConfig.getMinTimeBetweenCrashesMs(defConfig));
        AppConfig.setErrorDrawable(config, AppConfig.getErrorDrawable(defConfig));
        AppConfig.setErrorActivityClass(config, AppConfig.getErrorActivityClass(defConfig));
        AppConfig.setRestartActivityClass(config, AppConfig.getRestartActivityClass(defConfig));
        AppConfig.setEventListener(config, AppConfig.getEventListener(defConfig));

        // Overrides the copy: crash handling on, no error details and no restart button on the
        // error screen, activity tracking on, and a minimum gap of 2000 ms between handled
        // crashes.
        AppConfig.setBackgroundMode(config, 0);
        AppConfig.setEnabled(config, true);
        AppConfig.setShowErrorDetails(config, false);
        AppConfig.setShowRestartButton(config, false);
        AppConfig.setTrackActivities(config, true);
        AppConfig.setMinTimeBetweenCrashesMs(config, 2000);
        //设置错误页面图片
        AppConfig.setErrorDrawable(config, R.mipmap.ic_launcher_def);
        //设置重启程序page
        AppConfig.setRestartActivityClass(config, MainActivity.class);
        //设置Error Activity
        AppConfig.setErrorActivityClass(config, CrashErrorActivity.class);
        SerializableEventListener eventListener = new SerializableEventListener();
        // Rejects a non-static nested listener class because the configuration gets serialized;
        // SerializableEventListener is static, so the check passes as written.
        if (SerializableEventListener.class.getEnclosingClass() != null
                && !Modifier.isStatic(SerializableEventListener.class.getModifiers())) {
            throw new IllegalArgumentException("The event listener cannot be an inner or anonymous class, because it will need to be serialized. Change it to a class of its own, or make it a static inner class.");
        }
        AppConfig.setEventListener(config, eventListener);

        // The same object is stored in ConfigHolder and handed to CustomActivityOnCrash, so both
        // read one configuration.
        ConfigHolder.config = config;
        cat.ereza.customactivityoncrash.CustomActivityOnCrash.setConfig(config);
    }

    /**
     * On API 28 and up it compares Application.getProcessName with the package name. On older
     * versions it searches the running processes for this pid and returns false if the pid is
     * missing or its name differs, for example a process named with a ":remote" suffix.
     */
    public final boolean isMainProcess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return TextUtils.equals(Application.getProcessName(), getPackageName());
        } else {
            final int myPid = android.os.Process.myPid();
            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
                if (pi.pid == myPid && pi.processName.equals(getPackageName())) return true;
            }
            return false;
        }
    }

    @Override
    public void onTerminate() {
        // Only the main process registered callbacks in onCreate, so only it unregisters them.
        if (isMainProcess()) unregisterCallbacks();
        super.onTerminate();
    }

    public final void unregisterCallbacks() {
        // environmentBuilder may be null; when it is set, its own networkCallback is removed
        // through the ConnectivityManager of its own context.
        NetworkStateManager networkManager = this.environmentBuilder;
        if (networkManager != null) {
            ((ConnectivityManager) networkManager.context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(
                    networkManager.networkCallback);

        }
        if (null != lifecycleTracker)
            unregisterActivityLifecycleCallbacks(lifecycleTracker);
    }

    /**
     * Declares no members of its own; being a static nested class lets it pass the check in
     * onCreate and be serialized with the configuration.
     */
    public static final class SerializableEventListener implements ConfigHolder.Listener {
    }
}
