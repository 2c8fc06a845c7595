/*
 * Keeps a cloud login session alive on a background handler thread. onStart creates the thread and
 * handler, registers for network changes, and asks for a login when the network is ready.
 * requestLogin and requestLoginIfExpired post message 0 only after winning the loginInProgress
 * gate. The handler then refreshes the user token, calls login, stores the result both here and in
 * the shared SessionState, refreshes config and local packages, notifies listeners and releases
 * the gate. Message 1 is a check re-armed every 30 minutes that logs in again once an hour has
 * passed. The user token is cached in a field and backed by the "User" preference store.
 */
package app.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.LoginParameter;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.ResRefreshUserTokenResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.net.INetworkStateListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.AppSettings;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.NetworkStateManager;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.AppConstant;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.VciDevice;
import com.draronex.settings.model.X2.AppCulture;
import com.draronex.settings.model.X2.User;

import app.context.DraroNexContext;
import app.packagecache.LocalPackageCache;
import prefs.PreferenceStore;

import diag.log.DiagLog;

import netutils.ConfigKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionManager extends BaseMachine implements INetworkStateListener {
    private final static String TAG = "SessionManager";

    /**
     * Set true by compareAndSet in the two request methods and cleared in the handler's finally
     * block and in onStop, so a new login message is posted only when no earlier one is pending or
     * running.
     */
    public final AtomicBoolean loginInProgress;
    /**
     * Raw list guarded by synchronizing on itself; the handler copies it under that lock before
     * calling listeners.
     */
    public final ArrayList listeners;
    public final NetworkStateManager settingsManager;

    /**
     * Starts true, is recomputed after each successful handler login and is set back to true by
     * clearSession.
     */
    public boolean needsAuthorization;
    /**
     * Zero until the first successful handler login; compared against 10 minutes in
     * requestLoginIfExpired and 1 hour in message 1.
     */
    public long lastLoginTime;
    /**
     * In-memory copy of the token; getUserToken reloads it from preferences whenever it is empty.
     */
    public String userToken;
    public HandlerThread thread;
    public SessionHandler handler;
    /**
     * Static and initially true; the handler re-syncs config after a successful login only while
     * this is true, and refreshLocalConfig stores its argument here once a sync completes without
     * an exception.
     */
    public static AtomicBoolean configRefreshPending = new AtomicBoolean(true);
    public OperatingResult<LoginResult> loginResult;
    /**
     * Stamped before the refresh request goes out, so a failed refresh still starts the six hour
     * wait.
     */
    public long lastTokenRefreshTime;

    /**
     * Syncs the client config into the shared SessionState and copies any cached cultures into the
     * model profile. Any exception is logged and leaves configRefreshPending unchanged.
     */
    public final void refreshLocalConfig(boolean pending) {
        try {
            SessionState settings = DraroNexContext.instance.settings.state;
            if (settings == null) {
                return;
            }
            ClientConfigStorage.syncClientConfig(settings, ConfigKeys.clientConfig);
            AppCulture[] cultures = ClientConfigStorage.getCachedCultures();
            // A null or empty culture array leaves the profile's existing supported cultures in
            // place.
            if (!ArrayUtil.isNullOrEmpty(cultures)) {
                settings.appInfo.getModelProfile().setSuptCultures(cultures);
            }

            configRefreshPending.set(pending);
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("refreshLocalConfig error:");
            sb.append(exception.getMessage());
            Log.e("SessionManager", sb.toString());
            exception.printStackTrace();
        }
    }

    @Override
    public final void onStart() {
        // The handler exists only from here on; before onStart, scheduleRefresh and the request
        // methods post nothing.
        thread = new HandlerThread("SessionManager$1");
        thread.start();
        handler = new SessionHandler(thread.getLooper(), this);
        settingsManager.addNetworkListener(this);

        // When the network is not ready yet, the first login comes later from
        // onNetworkStateChanged.
        if (settingsManager.state.isNetworkReady()) {
            requestLoginIfExpired();
        }
    }

    /**
     * Returns the session ID for the first VCI device whose serial equals the argument, ignoring
     * case. It logs in synchronously on the caller's thread with that device's client ID and
     * touches neither loginResult nor the listeners. It returns null when there are no devices, no
     * match, the client ID is empty or the login fails.
     */
    public final String getSessionIdBySerial(String serial) {
        VciDevice[] vciDevices = this.settingsManager.state.appInfo.getUserProfile().getVciSerialNos();

        if (vciDevices == null) return null;
        if (vciDevices.length <= 0) return null;

        Optional<VciDevice> device = Arrays.stream(vciDevices).filter(
                vciDevice -> {
                    String vciSn = vciDevice.getSerialNo();
                    if (!TextUtils.isEmpty(vciSn)) {
                        return vciSn.equalsIgnoreCase(serial);
                    }
                    return false;
                }
        ).findFirst();

        if (!device.isPresent()) return null;
        VciDevice d = device.get();
        String clientID = d.getClientID();
        if (TextUtils.isEmpty(clientID)) return null;

        // May block for the network call plus login's one-second retry.
        OperatingResult<LoginResult> operatingResult = login(clientID);
        if (!operatingResult.isSuccess()) return null;

        return operatingResult.Result != null ? operatingResult.Result.SessionID : null;
    }

    /**
     * The field is always updated; the profile user and the stored "UserToken" change only when a
     * profile and a user exist. An empty token also resets the stored Timestamp to 0.
     */
    public final void setUserToken2(String token) {
        userToken = token;
        ProfileManager profileManager = settingsManager.state.appInfo;
        UserProfile userProfile = profileManager.getUserProfile();
        if (userProfile != null) {
            User user = userProfile.getUser();

            if (user != null) {
                user.setUserToken(token);
                PreferenceStore.getInstance("User").putString("UserToken", token);
                if (TextUtils.isEmpty(token)) {
                    PreferenceStore.getInstance("User").putLong("Timestamp", (Long) 0L);
                }
            }
        }
    }

    public SessionManager(NetworkStateManager networkStateManager) {
        needsAuthorization = true;
        settingsManager = networkStateManager;
        loginInProgress = new AtomicBoolean(false);
        listeners = new ArrayList();
    }

    @Override
    public final void onNetworkStateChanged(boolean networkStateChanged) {
        if (networkStateChanged) {
            requestLoginIfExpired();
        }
    }

    public final void addLoginListener(LoginListener listener) {
        synchronized (listeners) {
            // Null and already registered listeners are skipped, so each listener is called once
            // per login.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }

        }
    }

    /**
     * Runs on the session thread and reads and writes the outer manager's fields, both directly
     * and through manager, which onStart sets to the same instance.
     */
    public final class SessionHandler extends Handler {
        public final SessionManager manager;

        public SessionHandler(Looper looper, SessionManager manager) {
            super(looper);
            this.manager = manager;
        }

        /**
         * Skips the refresh when a login result exists and the last refresh was at most 21,600,000
         * ms (6 hours) ago. For example, after a refresh at T, a login at T+5h skips it and one at
         * T+7h refreshes. Before the first login, loginResult is null, so a refresh is always
         * attempted.
         */
        public final void refreshToken() {
            try {
                if (loginResult != null && lastTokenRefreshTime != 0L
                        && System.currentTimeMillis() - lastTokenRefreshTime <= 21600000L)
                    return;

                lastTokenRefreshTime = System.currentTimeMillis();
                String userToken = manager.getUserToken();
                if (TextUtils.isEmpty(userToken))
                    return;

                HashMap<String, String> params = new HashMap<>();
                params.put("CultureInfo", manager.settingsManager.state.appInfo.getUserProfile().getCulture());
                params.put("Source", AppConstant.Source);
                params.put("Platform", "Android");
                params.put("UserToken", userToken);

                // The request body is the four parameters serialized to JSON.
                OperatingResult<ResRefreshUserTokenResult> operatingResult = CloudServices.getInstance().getAuthSvc2().refreshUserToken(JSON.toJSONString(params));
                if (operatingResult == null || !operatingResult.isSuccess())
                    return;
                if (operatingResult.Result == null)
                    return;

                setUserToken2(operatingResult.Result.UserToken);
                PreferenceStore.getInstance("User").putLong("Timestamp", operatingResult.Result.Timestamp);
                Log.d(TAG, "refresh token success.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void handleMessage(Message message) {
            final int what = message.what;
            switch (what) {
                // 0: log in now
                case 0: {
                    try {
                        // Skips only when the screen is on and the network is not ready. With the
                        // screen off it goes on, and login returns error 11 itself. The finally
                        // block still clears loginInProgress on this early return.
                        if (DraroNexContext.screenOn.get() && !settingsManager.state.isNetworkReady()) {
                            return;
                        }

                        refreshToken();
                        // A null client ID makes login fall back to the device ID.
                        OperatingResult<LoginResult> operatingResult = login(null);

                        // Success here means ErrorCode 0, while the failure log below checks
                        // isSuccess and a null Result.
                        boolean succeed = operatingResult.ErrorCode == 0;
                        if (succeed) {
                            DiagLog.debug("Login successful.");
                            // Authorization is needed if the device is not activated, no result
                            // came back, or the result reports that its authorization expires.
                            needsAuthorization = !DeviceInfo.isActivated(settingsManager.context) ||
                                    operatingResult.Result == null || operatingResult.Result.isAuthorizationExpires();
                            lastLoginTime = System.currentTimeMillis();
                        }

                        NetworkStateManager networkStateManager = manager.settingsManager;
                        SessionState session = networkStateManager.state;
                        LoginResult loginResult = operatingResult.Result;
                        // Stored even when the login failed, so a failed attempt replaces the
                        // previous session and isLoggedIn turns false.
                        session.loginResult = loginResult;
                        manager.loginResult = operatingResult;

                        // Config and package refresh run only after a successful login.
                        if (succeed) {
                            if (configRefreshPending.get()) {
                                manager.refreshLocalConfig(true);
                            }
                            refreshLocalPackage(manager);
                        }

                        ArrayList listeners = manager.listeners;
                        if (listeners != null) {
                            ArrayList snapshot;
                            // Callbacks run on a copy, outside the lock, so listeners may add or
                            // remove themselves while being called; an exception from one listener
                            // is ignored and the rest are still called.
                            synchronized (listeners) {
                                snapshot = new ArrayList(listeners);
                            }
                            Iterator iterator = snapshot.iterator();
                            while (iterator.hasNext()) {
                                try {
                                    ((LoginListener) iterator.next()).loginCompleted(operatingResult);
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (!operatingResult.isSuccess() || operatingResult.Result == null) {
                            DiagLog.error("Login fail, error code " + operatingResult.ErrorCode);
                            return;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        // Runs on every path, including the early returns, so the gate is always
                        // released after a processed login message.
                        manager.loginInProgress.set(false);
                    }
                    break;
                }
                // 1: periodic check whether the login has to be renewed
                case 1: {
                    // Re-logs in once more than 3,600,000 ms (1 hour) has passed; lastLoginTime 0
                    // always qualifies. requestLoginIfExpired re-arms the check itself, which is
                    // why this branch returns.
                    boolean should = System.currentTimeMillis() - lastLoginTime > 3600000L;
                    if (should) {
                        requestLoginIfExpired();
                        return;
                    }

                    scheduleRefresh();
                    break;
                }
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Removing queued message 1 first keeps a single pending check, posted 1,800,000 ms (30
     * minutes) from now. For example, two calls a minute apart leave one check, due 30 minutes
     * after the second call.
     */
    public final void scheduleRefresh() {
        if (handler == null)
            return;
        handler.removeMessages(1);
        Message message = Message.obtain(handler, 1);
        handler.sendMessageDelayed(message, 1800000L);
    }

    /**
     * Returns an empty string rather than null when there is no valid session.
     */
    public final String getSessionID() {
        if (isLoggedIn()) {
            return loginResult.Result.SessionID;
        }
        return "";
    }

    /**
     * Falls back to the stored "UserToken" and to "" when none is stored.
     */
    public final String getUserToken() {
        if (TextUtils.isEmpty(userToken)) {
            userToken = PreferenceStore.getInstance("User").getString("UserToken", "");
        }

        return userToken;
    }

    /**
     * Logged in means a stored result with ErrorCode 0, a Result and a non-empty SessionID.
     */
    public final boolean isLoggedIn() {
        if (loginResult == null || loginResult.ErrorCode != 0
                || loginResult.Result == null || TextUtils.isEmpty(loginResult.Result.SessionID))
            return false;
        return true;
    }

    /**
     * Sets the session's network state, which login() and the handler read: offline (no network)
     * is the mode ClientConfig reports. false lets the next login go out without waiting for the
     * network callback; true makes the next check ask the system again.
     */
    public final void setOffline(boolean offline) {
        settingsManager.state.networkOnline = !offline;
    }

    public final void removeLoginListener(LoginListener listener) {
        synchronized (listeners) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }

        }
    }

    /**
     * Forces a login with no age check, but only while running, with a non-empty device ID and
     * after winning the gate. Queued login and check messages are removed first, and the 30 minute
     * check is re-armed even when nothing was posted.
     */
    public final void requestLogin() {
        if (isRunning() && !TextUtils.isEmpty(DeviceInfo.getDeviceID(settingsManager.context)) &&
                loginInProgress.compareAndSet(false, true)) {
            if (handler != null) {
                handler.removeMessages(0);
                handler.removeMessages(1);
            }
            if (handler != null) {
                handler.sendMessage(Message.obtain(handler, 0));
            }
        }

        scheduleRefresh();
    }


    /**
     * Expired means no stored result, no login time yet, or more than 600,000 ms (10 minutes)
     * since the last login. For example, a network reconnect 12 minutes after a login posts a new
     * one, while one after 5 minutes only re-arms the check.
     */
    public final void requestLoginIfExpired() {
        if (isRunning() && !loginInProgress.get()) {
            boolean expired = loginResult == null || lastLoginTime == 0L
                    || System.currentTimeMillis() - lastLoginTime > 600000L;

            if (expired && loginInProgress.compareAndSet(false, true)) {
                if (handler != null) {
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                }
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, 0));
                }
            }
        }

        scheduleRefresh();
    }

    /**
     * Called on the session thread with every handler login result, successful or not.
     */
    public interface LoginListener {
        void loginCompleted(OperatingResult<LoginResult> result);
    }

    @Override
    public final void onStop() {
        settingsManager.removeNetworkListener(this);
        // Quitting drops messages not yet delivered, so their finally block would never run; the
        // gate is cleared here instead.
        thread.quit();
        loginInProgress.set(false);
    }

    public final void saveUser(User user) {
        // Only users with login status 1 are written. The cached userToken field is not changed,
        // and getUserToken reads the stored token only while that field is empty.
        if (user != null && user.getLoginStatus() == 1) {
            PreferenceStore store = PreferenceStore.getInstance("User");
            store.putString("AvatarUrl", user.getAvatarUrl());
            store.putString("Email", user.getEmail());
            store.putString("Nickname", user.getNickName());
            store.putString("Phone", user.getPhone());
            store.putInt("LoginStatus", 1);
            store.putLong("Timestamp", user.getTimestamp());
            store.putString("MemberNo", user.getMemberNo());
            store.putString("UserToken", user.getUserToken());
        }
    }

    /**
     * Drops the session here and in the shared state and wipes every "User" preference, including
     * the token. The userToken field keeps its value.
     */
    public final void clearSession() {
        loginResult = null;
        needsAuthorization = true;
        NetworkStateManager networkStateManager = settingsManager;

        if (networkStateManager != null) {
            SessionState session = networkStateManager.state;
            if (session != null) {
                session.loginResult = null;
            }
        }

        PreferenceStore.getInstance("User").preferences.edit().clear().apply();
    }

    /**
     * Runs synchronously on the caller's thread. It returns ErrorCode 11 without a call when the
     * network is not ready and 13 when the client ID or the token is empty. Otherwise it calls the
     * auth service, retries once after 1 second on a null result, and returns 11 if both attempts
     * return null.
     */
    public final OperatingResult<LoginResult> login(String clientId) {
        OperatingResult<LoginResult> result = new OperatingResult<>();
        SessionState state = settingsManager.state;
        ProfileManager profileManager = state.appInfo;
        LoginParameter param = new LoginParameter();
        String did;
        if (TextUtils.isEmpty(clientId)) {
            did = DeviceInfo.getDeviceID(AppContext.getContext());
        } else {
            did = clientId;
        }
        param.ClientID = did;
        param.NetworkTag = "EN";

        TimeZone timeZone = TimeZone.getDefault();
        long currentTimeMillis = System.currentTimeMillis();
        // Offset of the default time zone from UTC in milliseconds at this moment; UTC+2 gives
        // 7,200,000.
        param.TimeOffset = timeZone.getOffset(currentTimeMillis);

        String token = getUserToken();
        param.UserToken = token;

        if (!state.isNetworkReady()) {
            result.ErrorCode = 11;
        } else if (TextUtils.isEmpty(param.ClientID) || TextUtils.isEmpty(param.UserToken)) {
            result.ErrorCode = 13;
        } else {
            String culture;
            // Uses the profile culture when set; otherwise the default locale's language tag is
            // converted by CommonUtils.reverseCulture.
            if (profileManager.getUserProfile() == null ||
                    TextUtils.isEmpty(profileManager.getUserProfile().getCulture())) {
                culture = Locale.getDefault().toLanguageTag();
                param.CultureInfo = CommonUtils.reverseCulture(culture);
            } else {
                param.CultureInfo = profileManager.getUserProfile().getCulture();
            }

            result = CloudServices.getInstance().getAuthSvc().login(param);
            if (result == null) {
                CommonUtils.sleep(1000L);
                result = CloudServices.getInstance().getAuthSvc().login(param);
            }

            if (result == null) {
                result = new OperatingResult<>(11);
            }
            if (!result.isSuccess()) {
                Log.e(TAG, "doLogin result:" + result.ErrorCode + "!!!");
            }
        }

        return result;
    }

    /**
     * Resets the local package cache, pushes a changed profile culture into settings, the package
     * manager and the cache, then asks the package manager's service client for the package tree.
     * Missing context or cache ends it early; errors are logged.
     */
    public static void refreshLocalPackage(SessionManager sessionManager) {
        try {
            DraroNexContext toolContext = DraroNexContext.instance;
            if (toolContext == null) {
                return;
            }

            LocalPackageCache localPackageCache = toolContext.localPackageCache;
            if (localPackageCache == null) {
                return;
            }

            localPackageCache.reset();

            UserProfile userProfile = DraroNexContext.instance.settings.state.appInfo.getUserProfile();
            String newCulture = userProfile.getCulture();
            String preCulture = userProfile.getPreCulture();

            if (!TextUtils.isEmpty(newCulture)) {
                // Propagates when the new culture is non-empty and the previous one is empty or
                // different. For example, previous "en-US" and new "de-DE" propagate, while equal
                // values skip this block.
                if (TextUtils.isEmpty(preCulture) || (userProfile.getPreCulture() != null && !preCulture.equals(newCulture))) {
                    userProfile.setPreCulture(newCulture);
                    AppSettings.culture = newCulture;
                    DraroNexContext.instance.packageManager.setCulture(newCulture);
                    DraroNexContext.instance.localPackageCache.setCulture(newCulture);
                }
            }

            // refresh local packageTree
            DiagnosticPackageManager packageManager = DraroNexContext.instance.packageManager;
            // The service call is made while holding the package manager's monitor.
            synchronized (packageManager) {
                packageManager.serviceClient.call("draronex.dpack.getpackagetree", "", "LocalPackageCache");
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshLocalPackage error." + e.getMessage());
            e.printStackTrace();
        }
    }
}
