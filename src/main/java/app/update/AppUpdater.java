/*
 * Runs an app-version check against the cloud auth service on a background HandlerThread and
 * reports the outcome to the registered UpdateListeners. On the first login with a session ID, the
 * login callback calls requestUpdate(true). That call starts the machine if needed, sets running
 * and posts MSG_FETCH. UpdateHandler builds the request from profile and device data, keeps only
 * results for this app's package and notifies listeners. It then clears running and calls stop()
 * while holding the updater's lock. fetchHelpManual is a separate call that runs on the caller's
 * thread.
 */
package app.update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.CheckAppVersionParameter;
import com.draronex.dcloud.parameter.GetHelpManualParameter;
import com.draronex.dcloud.result.CheckAppVersionResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.ProductHelpManual;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.ModelProfile;

import diag.log.DiagLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdater extends BaseMachine implements SessionManager.LoginListener {
    public NetworkStateManager settingsHolder;
    public SessionState session;
    public LoginResult loginResult;
    public HandlerThread thread;
    public UpdateHandler handler;
    /**
     * True while a check is queued or in progress. requestUpdate refuses new checks while it is
     * set, and the handler clears it once it has notified the listeners.
     */
    public AtomicBoolean running;
    /**
     * Only the first login that qualifies triggers an automatic check; the flag is cleared after
     * that request.
     */
    public boolean checkOnLogin = true;
    public ArrayList<UpdateListener> listeners;

    @Override
    public void onStart() {
        // Each onStart call creates a fresh thread and handler, so handler is only usable after
        // onStart has run.
        thread = new HandlerThread("AppUpdater$1");
        thread.start();

        handler = new UpdateHandler(thread.getLooper(), this);

    }

    @Override
    public void onStop() {
        // Quitting the looper discards any MSG_FETCH still queued, so running is reset here as
        // well to let later requests through.
        thread.quit();
        running.set(false);
    }

    public interface UpdateListener {
        void checkApplicationCompleted(OperatingResult<CheckAppVersionResult> updateResult, boolean hasUpdate);
    }

    public AppUpdater(NetworkStateManager hold) {
        settingsHolder = hold;
        session = hold.state;
        loginResult = null;
        running = new AtomicBoolean(false);
        listeners = new ArrayList<>();
    }

    /**
     * Falls back to the session's stored login result when no login callback has supplied one.
     * When a check is already running, or there is still no login, listeners get an immediate
     * callback with a null result.
     */
    public synchronized void requestUpdate(boolean firstLogin) {
        if (loginResult == null) {
            loginResult = session.loginResult;
        }
        if (running.get() || loginResult == null) {
            notifyCompleted(null, firstLogin);
            return;
        }

        if (!isRunning()) {
            start();
        }

        running.set(true);
        Message msg = Message.obtain(handler, UpdateHandler.MSG_FETCH);
        // The flag travels in msg.obj as a Boolean and comes back to listeners as their firstCheck
        // argument.
        msg.obj = firstLogin;
        if (firstLogin) {
            // The check that follows the first login is delayed
            handler.sendMessageDelayed(msg, 10000);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * An exception from one listener is swallowed, so the remaining listeners are still called.
     */
    public void notifyCompleted(OperatingResult<CheckAppVersionResult> result, boolean firstCheck) {
        for (UpdateListener listener : listeners) {
            try {
                listener.checkApplicationCompleted(result, firstCheck);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginResult> result) {
        // On an activated device, a login whose authorization has expired is ignored entirely and
        // the previous loginResult stays in place.
        if (DeviceInfo.isActivated(settingsHolder.context)) {
            if (result.Result != null && result.Result.isAuthorizationExpires()) {
                return;
            }
        }
        loginResult = result.Result;

        // SessionID must be non-empty. Clearing checkOnLogin afterwards stops later logins from
        // queuing another automatic check.
        if (checkOnLogin && loginResult != null && !TextUtils.isEmpty(loginResult.SessionID)) {
            requestUpdate(true);
            checkOnLogin = false;
        }
    }

    /**
     * Runs synchronously on the caller's thread. The manual code is the model profile's custom
     * code when one is set, otherwise the device default. Any exception gives null.
     */
    public StateResult<ProductHelpManual> fetchHelpManual() {
        try {
            session.appInfo.loadProfile();
            Context context = settingsHolder.context;
            String language = session.appInfo.getUserProfile().getCulture();

            GetHelpManualParameter param = new GetHelpManualParameter();
            param.ProductSN = DeviceInfo.getSerialNo(context);
            ModelProfile profile = session.appInfo.getModelProfile();
            if (profile != null && !TextUtils.isEmpty(profile.getCustomManualResCode())) {
                param.Code = profile.getCustomManualResCode();
            }
            if (TextUtils.isEmpty(param.Code)) {
                param.Code = DeviceInfo.getDefaultHelpManualCode(context);
            }
            DiagLog.info("product manual res code " + param.Code);

            param.Timestamp = System.currentTimeMillis();
            param.LanguageCode = language;
            // Ticket is null when no login result exists.
            param.Ticket = loginResult != null ? loginResult.SessionID : null;
            return CloudServices.getInstance().getUpgradeSvc().getHelpManual(param);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final class UpdateHandler extends Handler {
        private static final int MSG_FETCH = 0;
        public AppUpdater owner;

        public UpdateHandler(Looper looper, AppUpdater parent) {
            super(looper);
            owner = parent;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FETCH) {
                boolean firstCheck = (Boolean) msg.obj;

                CheckAppVersionParameter param = new CheckAppVersionParameter();
                param.CultureInfo = owner.session.appInfo.getUserProfile().getCulture();
                // SessionID is sent as an empty string when there is no login.
                param.SessionID = owner.loginResult != null ? owner.loginResult.SessionID : "";
                param.Characters = DeviceInfo.getCharacters(AppContext.getContext());
                param.ClientID = DeviceInfo.getDeviceID(AppContext.getContext());
                param.CurrentVersion = AppUtils.getVersionCode(AppContext.getContext());
                if (param.CurrentVersion == 0) {
                    // Read the version code once more when the first read gave 0
                    param.CurrentVersion = AppUtils.getVersionCode(AppContext.getContext());
                }
                param.OSVersion = DeviceInfo.getProductVersion();
                // An empty product version falls back to Android's release string.
                if (TextUtils.isEmpty(param.OSVersion)) {
                    param.OSVersion = Build.VERSION.RELEASE;
                }
                // ProductID and PID both get the same model value.
                param.ProductID = param.PID = DeviceInfo.getApplicationModel(AppContext.getContext());
                StateResult<CheckAppVersionResult> stateResult = CloudServices.getInstance().getAuthSvc().checkAppVersion(param);
                OperatingResult<CheckAppVersionResult> operatingResult = null;
                // A result that carries a package name counts only if the name matches this app's
                // package; otherwise operatingResult stays null. A result without a package name
                // is passed on as it is, and a null StateResult gives null.
                if (stateResult != null && stateResult.data != null && !TextUtils.isEmpty(stateResult.data.PackageName)) {
                    // A result for another package is not reported
                    if (stateResult.data.PackageName.equals(AppContext.getContext().getPackageName())) {
                        DiagLog.infoAlways("%s check new version successful...%s（%s）", TAG, stateResult.data.Code, String.valueOf(stateResult.data.NewVersion));
                        operatingResult = stateResult.toOperatingResult();
                    }
                } else if (stateResult != null) {
                    operatingResult = stateResult.toOperatingResult();
                }
                owner.notifyCompleted(operatingResult, firstCheck);
                // requestUpdate is synchronized on the same updater and reads running. Clearing
                // the flag and stopping under that lock keeps a new request from slipping in
                // between the two steps.
                synchronized (owner) {
                    owner.running.set(false);
                    owner.stop();
                }
            }

            // Runs for every message, including MSG_FETCH once it has been handled.
            super.handleMessage(msg);
        }
    }

    private static final String TAG = "AppUpdater";
}
