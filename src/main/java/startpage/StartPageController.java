/*
 * Drives the start page shown during boot. The constructor picks the UI language and wires the
 * views. startBootTasks then runs profile, package, config and UI tasks in parallel, followed by a
 * tail of steps that run in order. Task callbacks arrive in onResult, onProgress and onMessage,
 * which all go through postBootMessage to the main-thread handler; only the handler changes the
 * views. The popup buttons retry the boot, open Wi-Fi settings or finish the activity, and
 * onComplete sets up the shared context and the update checks.
 */
package startpage;

import app.profile.ConfigSyncTask;
import app.profile.LocalPackageInstallerTask;
import app.profile.ProfileConfigControllerTask;
import app.profile.ProgressListener;
import app.profile.ProgressListenerProxy;
import app.profile.UiPackageInstaller;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.storage.PdfDirs;
import app.storage.ProfilePaths;
import app.storage.UiDirs;
import app.vin.VinDatabaseUpdater;
import dorteza.DorteZaHandler;
import diag.log.DiagLog;
import netutils.BackupDeleteTask;
import netutils.LoadTask;

import com.peldatix.MainActivity;
import com.peldatix.DraroNexApp;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.gyf.immersionbar.ImmersionBar;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.AppSettings;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.UserProfile;
import com.ralmezo.ANYMOBIL.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class StartPageController implements
 View.OnClickListener,
 ProgressListener{
    
    public final static String TAG = StartPageController.class.getSimpleName();
    
    public MainActivity mainActivity;
    
    public View rootView;

    public AppCompatImageView logoView;
        
    public View progressContainer;
        
    public ProgressBar progressBar;
        
    public AppCompatTextView tipsView;
    
    public View popupView;
    
    public AppCompatTextView popupContentView;
    
    /**
     * Logo loading animation, attached and started the first time the UI loading status makes the
     * logo visible.
     */
    public AnimationDrawable loadingAnimation;

    public DraroNexApp draroNexApp;

    public AlertDialog dialog;

    /**
     * Status codes carried in Message.what: 3 to 7 also carry an integer percentage in
     * Message.obj, 2 carries optional error text, and 1 and 8 carry nothing.
     */
    private static final int STATUS_INITILIZING = 1;

    private static final int STATUS_ERROR = 2;

    private static final int STATUS_PROFILE_ONLINE_DOWNLOADING = 3;

    private static final int STATUS_PROFILE_ONLINE_INSTALLING = 4;

    private static final int STATUS_PROFILE_LOCAL_PACKAGE_INSTALLING = 5;

    private static final int STATUS_UI_UPGRADING = 6;

    private static final int STATUS_UI_RESTORING = 7;

    private static final int STATUS_UI_LOADING = 8;
    
    /**
     * Bound to the main looper, so task callbacks from pool threads reach the views on the UI
     * thread. Every message first hides the error popup, even one whose code the switch does not
     * handle.
     */
    public Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            popupView.setVisibility(View.INVISIBLE);
            

            switch(msg.what){
                case STATUS_INITILIZING:

                    progressContainer.setVisibility(View.INVISIBLE);
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText(R.string.tips_start_page_online_profile_init);

                    break;
                case STATUS_PROFILE_ONLINE_DOWNLOADING:
                case STATUS_PROFILE_ONLINE_INSTALLING:
                case STATUS_PROFILE_LOCAL_PACKAGE_INSTALLING:
                case STATUS_UI_UPGRADING:
                case STATUS_UI_RESTORING:

                    // These statuses need an Integer in obj for this unboxing cast; onProgress
                    // always supplies one by boxing its int.
                    int progress = (int)msg.obj;

                    // Skips the update when the percentage equals the last one stored in the bar's
                    // tag, so two onProgress(3, 40) calls in a row change the text only once. The
                    // tag is shared by all phases, so a new phase that reports the same number as
                    // the last one is also skipped.
                    if(progressBar.getTag() != null && (int)progressBar.getTag() == progress){
                        return;
                    }

                    if(progressContainer.getVisibility() != View.VISIBLE){
                        progressContainer.setVisibility(View.VISIBLE);
                    }

                    if(tipsView.getVisibility() != View.VISIBLE){
                        tipsView.setVisibility(View.VISIBLE);
                    }

                    progressBar.setTag(progress);
                    progressBar.setProgress(progress);

                    if(tipsView.getVisibility() != View.VISIBLE){
                        tipsView.setVisibility(View.VISIBLE);
                    }

                    // Below 100 the phase's template is filled with the percentage; at 100 or more
                    // the completed text is shown. For example, STATUS_UI_RESTORING with 55 shows
                    // the restoring template filled with 55.
                    switch(msg.what){

                        case STATUS_PROFILE_ONLINE_INSTALLING:

                            tipsView.setText(progress < 100 ? mainActivity.getString(R.string.tips_start_page_online_profile_install, progress) : mainActivity.getString(R.string.tips_start_page_online_profile_install_completed));

                            break;
                        case STATUS_PROFILE_ONLINE_DOWNLOADING:

                            tipsView.setText(progress < 100 ? mainActivity.getString(R.string.tips_start_page_online_profile_download, progress) : mainActivity.getString(R.string.tips_start_page_online_profile_install_completed));

                            break;
                            
                        case STATUS_PROFILE_LOCAL_PACKAGE_INSTALLING:

                            tipsView.setText(progress < 100 ? mainActivity.getString(R.string.tips_start_page_local_package_install, progress) : mainActivity.getString(R.string.tips_start_page_local_package_install_completed));

                            break;
                        case STATUS_UI_UPGRADING:

                            tipsView.setText(progress < 100 ? mainActivity.getString(R.string.tips_start_page_ui_version_upgrade, progress) : mainActivity.getString(R.string.tips_start_page_ui_version_upgrade_completed));

                            break;
                        case STATUS_UI_RESTORING:

                            tipsView.setText(progress < 100 ? mainActivity.getString(R.string.tips_start_page_ui_version_upgrade_restoring, progress) : mainActivity.getString(R.string.tips_start_page_ui_version_upgrade_completed));

                            break;
                    }

                    break;
                case STATUS_ERROR:

                    // obj is the error code posted by onMessage; without one, the
                    // network-unavailable text is shown instead.
                    if(msg.obj != null){
                        popupContentView.setText(mainActivity.getString(R.string.tips_start_page_online_profile_error, msg.obj.toString()));
                    }
                    else{
                        popupContentView.setText(R.string.tips_start_page_network_unavailable);
                    }

                    popupView.setVisibility(View.VISIBLE);

                    break;
                case STATUS_UI_LOADING:

                    mainActivity.showAppStartCostTimeLog();

                    String uiRoot = UiDirs.findLatestVersionDir(UiDirs.getUiDir(AppContext.getContext()));
                    mainActivity.loadUrl("file://" + uiRoot + "/index.html");

                    if(progressContainer.getVisibility() != View.INVISIBLE){
                        progressContainer.setVisibility(View.INVISIBLE);
                    }

                    if(tipsView.getVisibility() != View.INVISIBLE){
                        tipsView.setVisibility(View.INVISIBLE);
                    }

                    // Inside this anonymous class this is the Handler, not the controller; the
                    // LoadTask runs one second later on the main thread.
                    handler.postDelayed(new LoadTask(this, 20), 1000);

                    // The animation is attached and started only when the logo becomes visible, so
                    // a repeated loading message does not restart it.
                    if(logoView.getVisibility() != View.VISIBLE){
                        logoView.setVisibility(View.VISIBLE);

                        if(loadingAnimation != null){
                            logoView.setBackground(loadingAnimation);
                            loadingAnimation.start();
                        }
                    }

                    break;
            }
        }
    };
    
    public StartPageController(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        
        // setCancelable(false) stops the back key from closing the dialog; dismissPopup closes it
        // in code.
        dialog = new AlertDialog.Builder(this.mainActivity, R.style.FullScreenDialog).create();
        dialog.setCancelable(false);

        String defaultLanguage;

        // The language comes from the first source that gives one: the app's user profile, the
        // saved user-profile JSON file, then the profile that AdasProfileStore loads, else an
        // empty string.
        if(mainActivity != null){
            if(draroNexApp != null && draroNexApp.getUserProfile() != null){
                defaultLanguage = draroNexApp.getUserProfile().getCulture();
            }
            else{
                File appDataFile = new File(ProfilePaths.getUserProfilePath(mainActivity));
                String json = FileUtils.readAllText(appDataFile, "UTF-8");

                // Empty text skips JSON parsing and falls through to the profile store.
                UserProfile userProfile = TextUtils.isEmpty(json) ? null : UserProfile.fromJSON(json);

                if(userProfile == null){
                    ApplicationProfile initProfile = AdasProfileStore.loadProfile(mainActivity, true);

                    defaultLanguage = initProfile == null || initProfile.getUserProfile() == null ? "" : initProfile.getUserProfile().getCulture();
                }
                else{
                    defaultLanguage = userProfile.getCulture();
                }
            }

            // The chosen culture is stored globally and applied to the activity configuration
            // before the layout below is inflated.
            AppSettings.culture = defaultLanguage;

            DeviceInfo.updateConfiguration4Local(mainActivity, defaultLanguage);
        }

        // Inflated with no parent, so rootView is not attached to any container here.
        rootView = LayoutInflater.from(mainActivity).inflate(R.layout.layout_start_page, null);

        logoView = rootView.findViewById(R.id.iv_page_loading);
        progressContainer = rootView.findViewById(R.id.page_progress_container);
        progressBar = rootView.findViewById(R.id.page_progress);
        tipsView = rootView.findViewById(R.id.tv_page_tips);
        
        popupView = rootView.findViewById(R.id.page_popup);
        popupContentView = rootView.findViewById(R.id.tv_popup_content);

        AppCompatTextView popupTitleView = rootView.findViewById(R.id.tv_popup_title);

        Button okButton = rootView.findViewById(R.id.btn_popup_ok);
        Button cancelButton = rootView.findViewById(R.id.btn_popup_cancel);
        Button exitButton = rootView.findViewById(R.id.btn_popup_exit);

        // Each delegate forwards to onClick regardless of its index; the clicked button's view id
        // picks the action there.
        okButton.setOnClickListener(new ClickDelegate(this, 0));
        cancelButton.setOnClickListener(new ClickDelegate(this, 1));

        exitButton.setOnClickListener(new ClickDelegate(this, 2));

        // The version label is optional in the layout. When present, it shows the version name
        // with a V prefix in a fixed English locale, so 2.4.1 becomes V2.4.1.
        if(rootView.findViewById(R.id.tv_app_version) != null) {
            AppCompatTextView versionTextView = rootView.findViewById(R.id.tv_app_version);
            versionTextView.setText(String.format(Locale.ENGLISH, "V%s", AppUtils.getVerName(mainActivity)));
        }
        
        // The cast needs start_page_loading to be an animation-list drawable; any other type
        // throws ClassCastException while the controller is being built.
        loadingAnimation = (AnimationDrawable)mainActivity.getResources().getDrawable(R.drawable.start_page_loading, mainActivity.getTheme());
    }
    
    /**
     * Called when the boot task chain finishes. It reads draroNexApp through initDraroNexContext, so
     * startBootTasks must have run first.
     */
    @Override
    public void onComplete(){
        Log.d(TAG, "onBootCompleted.........................");

        initDraroNexContext();

        DiagLog.vv("%s start load main page start...", TAG);

        // UI loading is queued to the main thread before the database and update work that
        // follows.
        if(handler != null){
            handler.sendEmptyMessage(STATUS_UI_LOADING);
        }
        else{
            DiagLog.ee("%s start load main page error, UI handler is null.", TAG);
        }

        initDraroNexContext();

        // Relies on initDraroNexContext having set the static context above; without it this
        // dereference would fail.
        BaseApplicationPlugin.draroNexContext.vehicleDatabase.prepareVehicleDb();

        // Update checks are requested only when the session reports the network ready; otherwise
        // neither updater is touched.
        if(BaseApplicationPlugin.draroNexContext.settings.state.isNetworkReady()){
            DiagLog.vv("%s start to check new version of vin database...", TAG);

            VinDatabaseUpdater vinUpdater = BaseApplicationPlugin.draroNexContext.ecuDataService;

            // Locking on the updater makes the test and clear of checkPending one step, so two
            // callers here cannot both send a request for one pending flag.
            synchronized(vinUpdater){
                // request one version check once the updater's schedule handler is available
                if(vinUpdater.checkPending.get()){
                    if(!vinUpdater.isRunning()){
                        vinUpdater.start();
                    }

                    // If no schedule handler is available yet, the flag stays set, so a later call
                    // can still send the request.
                    Handler scheduleHandler = vinUpdater.getScheduleHandlerIfAvailable();

                    if(scheduleHandler != null){
                        vinUpdater.checkPending.set(false);
                        scheduleHandler.sendMessage(scheduleHandler.obtainMessage(1987));
                    }
                }
            }

            DiagLog.vv("%s start to check new version of vehicle database...", TAG);

            DorteZaHandler vehicleUpdater = BaseApplicationPlugin.draroNexContext.diagnosisService;

            // Same pattern as above, gated by the finished flag: start the thread if needed, and
            // clear the flag only once message 1987 has been sent.
            synchronized(vehicleUpdater){
                if(vehicleUpdater.finished.get()){
                    if(!vehicleUpdater.isRunning()){
                        vehicleUpdater.start();
                    }

                    Handler scheduleHandler = vehicleUpdater.getScheduleHandlerIfAvailable();

                    if(scheduleHandler != null){
                        vehicleUpdater.finished.set(false);
                        scheduleHandler.sendMessage(scheduleHandler.obtainMessage(1987));
                    }
                }
            }
        }

        // The PDF directory is deleted on every boot completion, whether or not the network was
        // ready.
        FileUtils.deleteDirectory(PdfDirs.getPdfDir(mainActivity));

        DiagLog.vv("%s start load main page end...", TAG);
    }

    /**
     * Creates the shared context once; later calls do nothing while it is non-null. draroNexApp must
     * already be set.
     */
    public void initDraroNexContext(){

        if(BaseApplicationPlugin.draroNexContext == null){
            DiagLog.vv("%s init DraroNex context start...", TAG);

            BaseApplicationPlugin.draroNexContext = new DraroNexContext(draroNexApp.environmentBuilder);
            BaseApplicationPlugin.draroNexContext.start();

            DiagLog.vv("%s init DraroNex context end...", TAG);
        }
    }
    
    /**
     * Can run more than once: the popup's OK button calls it again after an error, and each run
     * starts a fresh set of tasks and a fresh proxy.
     */
    public void startBootTasks(){
        Application application = mainActivity.getApplication();
        // Set here because initDraroNexContext relies on it.
        draroNexApp = (DraroNexApp)application;
        
        // The tasks receive only the proxy; its listener field points back at this controller.
        ProgressListenerProxy progressListener = new ProgressListenerProxy();

        SessionState sessionState = draroNexApp.settings;

        Log.d("StartPage", "BootTasks.................run........");

        progressListener.listener = this;
        
        // the online tasks run only when a serial number is known
        ArrayList<CompletableFuture<?>> futures = new ArrayList<>();
        // ProfileConfigControllerTask runs in every case; each runAsync future is collected so
        // allOf can wait on all of them.
        futures.add(AsyncExecutor.runAsync(new ProfileConfigControllerTask(sessionState, progressListener)));

        String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());

        if(!TextUtils.isEmpty(serialNo)){
            futures.add(AsyncExecutor.runAsync(new LocalPackageInstallerTask(progressListener)));
            futures.add(AsyncExecutor.runAsync(new ConfigSyncTask(sessionState, progressListener, 1)));
            futures.add(AsyncExecutor.runAsync(new UiPackageInstaller(sessionState, progressListener)));
        }

        // allOf completes only after every started task finishes. The three follow-up steps then
        // run one after another, each only if the previous one completed normally. If any task or
        // step throws, the remaining steps are skipped and the exceptionally handler receives the
        // failure. With no serial number, BackupDeleteTask still runs, after just the profile
        // task.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRun(new BackupDeleteTask(progressListener, serialNo, sessionState, 11))
                .thenRun(new LoadTask(sessionState, 21))
                .thenRun(new LoadTask(this, 22))
                .exceptionally(com.alibaba.fastjson2.schema.a_2.v);
    }
    
    @Override
    public void onResult(int errCode, Object result){
        // errCode is used directly as the handler status, so it must be one of the STATUS_ codes
        // to have an effect. result becomes msg.obj, and a null result posts an empty message.
        Log.d(TAG, "onBootShow=" +  errCode + "  " + (result != null ? result.toString() : "data == null"));
        
        postBootMessage(errCode, result);
    }
    
    @Override
    public void onProgress(int code, int progress){
        Log.d(TAG, "onBootProgress=" + progress);

        // The int progress is boxed, so data is never null and the message always carries the
        // percentage the handler unboxes.
        postBootMessage(code, progress);
    }
    
    @Override
    public void onMessage(String errCode, String message){
        Log.e(TAG, "onBootError=" +  errCode + "  " + message);
        
        // Always posts STATUS_ERROR with the error code as obj; the message text is only logged. A
        // null errCode posts an empty message, which shows the network-unavailable text.
        postBootMessage(2, errCode);
    }
    
    public void dismissPopup(){

        // ImmersionBar state for the dialog is destroyed before dismissing; nulling the field
        // afterwards makes later calls do nothing.
        if(dialog != null){
            if(this.mainActivity != null){
                ImmersionBar.destroy(this.mainActivity, dialog);
            }

            dialog.dismiss();

            dialog = null;
        }
    }
    
    /**
     * Drops the update when no handler exists. Null data sends an empty message, so the handler
     * then sees msg.obj as null.
     */
    public void postBootMessage(int status, Object data){
        if(handler == null){
            return;
        }
        
        if(data == null){
            handler.sendEmptyMessage(status);
        }
        else{
            Message message = new Message();
            message.what = status;
            message.obj = data;
            
            handler.sendMessage(message);
        }
    }
    
    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btn_popup_ok:
                
                // Hides the error popup and reruns the whole boot chain as a retry.
                popupView.setVisibility(View.INVISIBLE);
                
                startBootTasks();
                
                break;
            case R.id.btn_popup_cancel:
                
                // FLAG_ACTIVITY_NEW_TASK opens the system Wi-Fi settings as its own task; the
                // start page is left as it is.
                mainActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                
                break;
            case R.id.btn_popup_exit:

                mainActivity.forceFinish();
                
                break;
        }
    }
}
