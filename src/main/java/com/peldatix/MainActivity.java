/*
 * Hosts the Cordova web view as the main screen and relays device and UI events to the diagnostic
 * plugin, which returns them to the web front end as global results. onCreate records a start
 * time, registers a network forwarder, creates the message handler and shows a full-screen start
 * page dialog. hideStartPage later dismisses that dialog and logs how long startup took. The
 * plugin arrives afterwards through setApplicationPlugin, and most event handlers check for it
 * before forwarding. finish is overridden to do nothing, so the app closes only through finishEx,
 * which clears shared static configuration, finishes the activity and ends the process.
 */
package com.peldatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.peldatix.plugin.BaseApplicationPlugin;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.framework.ActivityStackManager;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.fwcom.net.INetworkStateListener;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.FuncConfigStorage;
import com.draronex.settings.ComponentNameMapper;
import com.draronex.settings.AppSettings;
import com.draronex.settings.model.AppConstant;
import com.ralmezo.ANYMOBIL.R;

import app.context.ProductManualHelper;
import app.context.DraroNexContext;
import diag.log.DiagConfig;
import diag.log.DiagLog;
import app.handlers.NetworkStateForwarder;
import app.handlers.PluginMessageHandler;
import layout.GlobalLayoutHelper;
import startpage.StartPageController;

import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;

/**
 * 支持JS调用,该页面还具备处理网络变化的功能
 */
public class MainActivity extends CordovaActivity implements INetworkStateListener, GlobalLayoutHelper.GlobalLayoutListener  {

    // region variables

    private long mAppStartTime=0;
    /**
     * Null until setApplicationPlugin is called. The keyboard, network, back-key and exit handlers
     * check it before forwarding events.
     */
    private DiagnosticApplicationPlugin applicationPlugin;
    /**
     * Created once in initMainActivity. setApplicationPlugin passes the plugin to it only if it
     * already exists, so the plugin must be set after onCreate for the handler to receive it.
     */
    private PluginMessageHandler mainThreadHandler;
    private DraroNexApp draroNexApp;
    /**
     * State for the double-press exit in exitApp: the time of the first press and how many presses
     * have been counted. Both are reset to zero when the window is missed.
     */
    private long mLastTouchOrClickTime = 0l;
    private int mTouchOrClickCount = 0;

    // Start page
    private StartPageController mStartPage;

    // endregion

    // region Override Parent's methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMainActivity();
    }

    private void initMainActivity() {
        // Baseline for the startup timing logs. showAppStartCostTimeLog and hideStartPage measure
        // elapsed time from this value.
        mAppStartTime=System.currentTimeMillis();
        // The cast requires the Application to be a DraroNexApp; any other Application class makes
        // onCreate fail with ClassCastException.
        draroNexApp = (DraroNexApp)this.getApplication();
        // Register network state listener.
        draroNexApp.environmentBuilder.addNetworkListener(new NetworkStateForwarder(this, 1));

        // Initialize plugin message handler
        if (null == mainThreadHandler) {
            mainThreadHandler = new PluginMessageHandler();
            mainThreadHandler.activity = this;
        }
        // Initialize current all application package name(context).
        AppUtils.setCurrentAppPackageName(this.getApplicationContext().getPackageName());

        // Register listener of global layout changed
        (new GlobalLayoutHelper(this)).activity = this;

        // Make start page always full screen.
        this.showStartPage();
    }

    // endregion

    @Override
    public void onDestroy() {
        // Stops the log collector service before the parent teardown runs.
        AppUtils.stopService(this, AppLogsCollector.class);
        super.onDestroy();
        // GlobalLayoutHelper keeps its listener in a static field, so it is detached from the
        // decor view's tree observer here, and layout callbacks stop after destruction.
        View vg = this.getWindow().getDecorView();
        //去除globalLayout事件
        if (vg != null && vg.getViewTreeObserver() !=null &&  GlobalLayoutHelper.globalLayoutListener != null) {
            vg.getViewTreeObserver().removeOnGlobalLayoutListener(GlobalLayoutHelper.globalLayoutListener);
        }

        // Dismisses the start page dialog if it was ever created, so it does not stay attached to
        // a destroyed window.
        if(mStartPage != null) {
            mStartPage.dismissPopup();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity stack is written to the debug log only when DiagConfig reports a debug
        // file.
        if(DiagConfig.getInstance().hasDebugFile) {
            ActivityStackManager activityMgr = ActivityStackManager.getInstance();
            Stack<Activity> activityStack = activityMgr.activityStack;

            if (activityStack != null && activityStack.size() > 0) {
                for (Activity activity:
                        activityMgr.activityStack) {
                    DiagLog.debug(androidx.activity.b_2.t("on activity show: ").append(activity.getClass().getSimpleName()).append(", ").append(activity).toString());
                }
            }
        }

        // Launcher-category intents that reach the existing instance are only logged. The current
        // and top activities are read for comparison, and nothing is changed.
        if(intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {

            ActivityStackManager activityMgr = ActivityStackManager.getInstance();
            Activity currentAct;
            Activity topAct = null;
            // currentActivity is a Reference read under the manager's lock. A missing or cleared
            // reference yields null, which skips the log below.
            synchronized (activityMgr.lock) {
                Reference currentRef = activityMgr.currentActivity;
                if (currentRef != null) {
                    currentAct = (Activity) currentRef.get();
                } else {
                    currentAct = null;
                }
            }

            ActivityStackManager stackMgr = ActivityStackManager.getInstance();
            if (!stackMgr.activityStack.empty()) {
                Stack<Activity> activityStack = stackMgr.activityStack;
                // The last element of the Stack is the most recently pushed activity, which is
                // taken as the top.
                topAct = activityStack.get(activityStack.size() - 1);
            }

            if (currentAct != null && topAct != null) {
                DiagLog.verbose(androidx.activity.b_2.t("on activity from launcher, current: ")
                        .append(currentAct.getClass().getSimpleName())
                        .append(", ").append(currentAct).toString());
                DiagLog.verbose("on activity from launcher, top: " + topAct.getClass().getSimpleName() + ", " + topAct);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the available channels on every resume once the plugin is set.
        if (getApplicationPlugin() != null) {
            getApplicationPlugin().checkAvailableChannels();
        }
        //check network state when activity resumed.
        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        // Any level of this chain can still be null early in startup. When all are present, the
        // current network readiness is sent to the plugin through onNetworkStateChanged.
        if (draroNexContext != null && draroNexContext.settings != null && draroNexContext.settings.state != null) {
            this.onNetworkStateChanged(draroNexContext.settings.state.isNetworkReady());
        }

        draroNexContext = BaseApplicationPlugin.draroNexContext;
        if (draroNexContext != null && draroNexContext.loginManager != null) {
            draroNexContext.loginManager.requestLoginIfExpired();
        }

        // reading the field loads ProductManualHelper's static state
        HashMap cache = ProductManualHelper.cache;
        // Builds a task string from the fixed package list and broadcasts it with the extra key
        // repeltask.
        String tasks="";
        String[] list = {"com.ralmezo.padpreview"};
        for (int i= 0; i<list.length;i++) {
            tasks= androidx.activity.b_2.w(tasks, ";").append(list[i]).toString();
        }
        // substring(1) drops the first character of the built string. This needs the loop to run
        // at least once, which the fixed one-entry list ensures.
        tasks = tasks.substring(1);
        // Any exception from sending the broadcast is swallowed, so the rest of the resume is
        // unaffected.
        try {
            Intent intent = new Intent();
            intent.setAction("com.ralmezo.repeltask");
            intent.putExtra("repeltask", tasks);
            this.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void releaseResource() {
        // Logs the current stack trace, so each release can be traced back to its caller.
        DiagLog.printStackTrace();

        if (draroNexApp != null && draroNexApp.environmentBuilder != null) {
            draroNexApp.environmentBuilder.removeNetworkListener(new NetworkStateForwarder(this, 0));
        }

        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        if (draroNexContext != null && draroNexContext.vciDetector != null) {
            // Runs only when a vciDetector is set, so the rest of the release steps always run.
            Objects.requireNonNull(draroNexContext.vciDetector);
            DiagLog.debugAlways("%s call exit app... %s", "LegacyVCIDetector", String.valueOf(true));
        }

        // The plugin releases its own resources before the application callbacks are unregistered.
        if (applicationPlugin != null) {
            applicationPlugin.releaseResource();
        }
        if(draroNexApp != null) {
            this.draroNexApp.unregisterCallbacks();
        }
        // Each shared static below is cleared under a lock on its owning class.
        // ClientConfigStorage's map is emptied before its field is set to null.
        synchronized (AppSettings.class) {
            if (AppSettings.instance != null) {
                AppSettings.instance = null;
            }
        }

        // release vehicle functions.
        synchronized (FuncConfigStorage.class) {
            if (FuncConfigStorage.supportedFunctions != null) {
                FuncConfigStorage.supportedFunctions = null;
            }
        }

        synchronized (ClientConfigStorage.class) {
            Map<String, Map<String, String>> localPkgConfigs = ClientConfigStorage.localPkgConfigs;
            if (localPkgConfigs != null) {
                localPkgConfigs.clear();
                ClientConfigStorage.localPkgConfigs = null;
            }
        }

        synchronized (ComponentNameMapper.class) {
            if (ComponentNameMapper.cultureNameMap != null) {
                ComponentNameMapper.cultureNameMap = null;
            }
        }

        // remove system UI visibility listener
        try{
            // Detaching the visibility listener is best effort, and any failure is ignored.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }catch (Exception e){
        }
    }

    // region Start pages controls.

    /**
     * Show start page first
     */
    public void showStartPage() {
        // The controller is created once and then reused, so later calls work with the same
        // dialog.
        if (mStartPage == null) {
            mStartPage = new StartPageController(this);
        }
        StartPageController startPage = mStartPage;
        Dialog dialog = startPage.dialog;
        // Only a dialog that exists and is not already showing gets shown, so repeated calls do
        // not start the boot tasks twice.
        if (dialog != null && !dialog.isShowing()) {
            startPage.dialog.show();
            // The content view is set after show, and the window layout and animation are applied
            // after that.
            startPage.dialog.setContentView(startPage.rootView);
            // centered, match parent, full screen
            Window window = startPage.dialog.getWindow();
            window.setGravity(17);
            window.setLayout(-1, -1);
            window.setFlags(1024, 1024);
            window.setWindowAnimations(R.style.StartPageAnimation);
            MainActivity activity = startPage.mainActivity;
            if (activity != null) {
                AlertDialog startDialog = startPage.dialog;
                if (startDialog != null) {
                    // The dialog window's system bars are hidden only when the controller holds
                    // both an activity and a dialog.
                    ImmersionBar.with(activity, startDialog).hideBar(BarHide.FLAG_HIDE_BAR).keyboardEnable(true).init();
                }
            }
            // Boot tasks start only after the dialog is visible and styled.
            startPage.startBootTasks();
        }
    }

    public void startAutoReadVehicleVoltage(){
        DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
        // With no context, no diagnosis runner or no available device, -999 is stored and sent to
        // the front end, and the method returns early.
        if(draroNexContext == null || draroNexContext.diagnosisRunner == null ||
                !draroNexContext.diagnosisRunner.isDeviceAvailable()) {
            AppConstant.iVehicleVoltage = -999;
            postVehicleVoltageChangedMessageToFrontEnd(-999);
            return;
        }
        stopAutoReadVehicleVoltage();
    }

    public void stopAutoReadVehicleVoltage() {
    }

    private void postVehicleVoltageChangedMessageToFrontEnd(int iVehicleVoltage){
        DiagnosticApplicationPlugin plugin = getApplicationPlugin();
        AppConstant.iVehicleVoltage = iVehicleVoltage;
        // Writes the value to AppConstant.iVehicleVoltage and sends it as VEHICLE_VOLTAGE_CHANGED,
        // so the shared value and the front end match.
        plugin.retGlobalResult("VEHICLE_VOLTAGE_CHANGED", iVehicleVoltage);
    }

    public void assemblePageBar(){
        // Styles the status bar through the status_bar view with dark icons and hides the
        // navigation bar. Both setContentView and hideStartPage call this.
        ImmersionBar.with(this)
                .statusBarView(findViewById(R.id.status_bar))
                .transparentBar()
                .statusBarDarkFont(true)
                .navigationBarDarkIcon(true)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .keyboardEnable(true)
                .init();
    }

    // endregion

    public void exitApp() {
        // The first press records its time and, if a plugin is set, sends a TOAST APP_MESSAGE. For
        // example, presses at 0 ms and 1500 ms close the app, while 0 ms and 2500 ms reset the
        // count.
        ++mTouchOrClickCount;
        if (1 == mTouchOrClickCount){
            mLastTouchOrClickTime = System.currentTimeMillis();
            if (null != applicationPlugin){
                JavascriptEvent.ApplicationMessage plugMsg = new JavascriptEvent.ApplicationMessage();
                plugMsg.msgType = JavascriptEvent.ApplicationMessage.MESSAGE_TYPE_TOAST;
                plugMsg.toastText = "R.text.PRESS_AGAIN_TO_EXIT";

                applicationPlugin.retGlobalResult("APP_MESSAGE", plugMsg);
            }
        }
        else if (2 == mTouchOrClickCount && System.currentTimeMillis() - mLastTouchOrClickTime < 2000){
            // A second press less than 2000 ms after the first closes the app.
            finishEx();
        }
        else {
            // Any other case resets the counter, so the next press counts as a first press again
            // and sends a new toast.
            mTouchOrClickCount = 0;
            mLastTouchOrClickTime = 0l;
        }
    }

    /**
     * Left empty so calls to finish keep the activity open. finishEx is the only path in this
     * class that calls the parent finish.
     */
    @Override
    public void finish() {
        // Do nothing.
    }

    public void finishEx() {
        // Shared state is released first, then the activity is finished, and System.exit(0) ends
        // the whole process.
        releaseResource();
        super.finish();
        System.exit(0);
    }

    public void forceFinish() {
        finishEx();
    }

    public DiagnosticApplicationPlugin getApplicationPlugin() {
        return applicationPlugin;
    }

    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        this.applicationPlugin = applicationPlugin;
        // The handler gets the same plugin only if it was already created in initMainActivity.
        if (this.mainThreadHandler != null) {
            this.mainThreadHandler.plugin = applicationPlugin;
        }
    }

    //主线程handler
    public PluginMessageHandler getMainThreadHandler() {
        return mainThreadHandler;
    }

    //隐藏startPage
    public void hideStartPage() {
        if(mStartPage != null) {
            mStartPage.dismissPopup();
            // Elapsed time since mAppStartTime. If showAppStartCostTimeLog ran, it reset that
            // baseline, so this measures from step 1; otherwise it measures from onCreate. More
            // than 8000 ms is logged as an error.
            long costTime = (System.currentTimeMillis() - mAppStartTime);
            if (costTime > 8000) {
                DiagLog.errorAlways("App startup step2 completed...%dms.", costTime);
            } else {
                DiagLog.infoAlways("App startup step2 completed...%dms.", costTime);
            }
        }
        //隐藏底部导航栏
        assemblePageBar();
    }

    // region keyboard and global layout listeners.

    @Override
    public void onKeyBoardHide(int height) {
        // Both keyboard callbacks send EVENT_SOFT_KEYBOARD_SHOW, with false for hide and true for
        // show. The height argument is not forwarded.
        DiagnosticApplicationPlugin plugin = getApplicationPlugin();
        if(plugin == null){
            return;
        }
        plugin.retGlobalResult("EVENT_SOFT_KEYBOARD_SHOW",false);
    }

    @Override
    public void onKeyBoardShow(int height) {
        DiagnosticApplicationPlugin plugin = getApplicationPlugin();
        if(plugin == null){
            return;
        }
        plugin.retGlobalResult("EVENT_SOFT_KEYBOARD_SHOW",true);
    }

    @Override
    public void onNetworkStateChanged(boolean state) {
        // Dropped while no plugin is set. onResume also calls this to send the current state.
        DiagnosticApplicationPlugin plugin = getApplicationPlugin();
        if(plugin == null){
            return;
        }
        plugin.notifyUIDeviceNetworkState(state);
    }


    // endregion

    @Override
    public CordovaWebViewEngine makeWebViewEngine() {
        return super.makeWebViewEngine();
    }

    /**
     * plugin 接收此事件加以捕获
     */
    @Override
    public void onBackPressed() {
        // The parent handler is not called, so the back key never closes the activity directly.
        // Instead the front end receives NEW_APP_KEY_BACK with an empty payload.
        DiagnosticApplicationPlugin applicationPlugin = getApplicationPlugin();
        if(applicationPlugin!=null) {
            applicationPlugin.retGlobalResult("NEW_APP_KEY_BACK", "");
        }else {
            DiagLog.errorAlways("Plugin is null, unable to send app key back...");
        }
    }

    /**
     * 重载setContentView(View view)将一个view中的宿主内容区
     *
     * @param view 多是CordovaWebView
     */
    @Override
    @Deprecated
    public void setContentView(View view) {
        //将activity_main布局设置到主Activity中
        setContentView(R.layout.activity_main);
        //将webView加入到主Activity中
        ((FrameLayout) findViewById(R.id.wv_container)).addView(view);
        //隐藏底部导航栏
        assemblePageBar();
    }

    //app启动耗时日志
    public void showAppStartCostTimeLog()
    {
        // Step 1 is logged as an error when it took more than 4000 ms.
        long costTime = (System.currentTimeMillis() - mAppStartTime);
        if (costTime > 4000) {
            DiagLog.errorAlways("App startup step1 completed...%dms.", costTime);
        } else {
            DiagLog.infoAlways("App startup step1 completed...%dms.", costTime);
        }
        // Resets the baseline so that hideStartPage measures step 2 from this point.
        mAppStartTime = System.currentTimeMillis();
    }


}
