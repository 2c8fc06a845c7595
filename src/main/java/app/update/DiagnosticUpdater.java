/*
 * Fetches the list of remote diagnostic packages from the cloud upgrade service on a background
 * HandlerThread and passes it to the DiagnosticListeners. A successful login stores the
 * LoginResult and calls requestUpdate(true). requestUpdate posts MSG_NETWORK_REFRESH to query the
 * server, or MSG_NETWORK_KEEP to resend the cached lastResult, and needsRefresh picks which. The
 * refresh path decodes a Base64, decompressed JSON reply and drops packages the local config marks
 * as deleted or expired. It then caches their codes, records the result and serial number,
 * notifies listeners and stops the machine. Codes of 20001 or more schedule another refresh 2500
 * ms later.
 */
package app.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.ZipUtils;
import codec.Base64Utils;
import app.context.DraroNexContext;
import app.packageinstall.VehicleCache;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.model.ServiceRemotePackageInfo;
import com.draronex.dcloud.parameter.GetRemotePackageParameter;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.RemotePackageInfo;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.SessionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagnosticUpdater extends BaseMachine implements SessionManager.LoginListener {
    public DiagnosticPackageManager packageStore;
    public SessionState settings;
    public LoginResult loginResult;
    public HandlerThread thread;
    public DiagnosticHandler handler;
    public AtomicBoolean running;
    /**
     * The culture at the last refresh decision; a different current culture forces a refresh.
     */
    public String lastCulture;
    /**
     * Wall-clock milliseconds of the last refresh decision, used for the 180000 ms staleness
     * window.
     */
    public long lastCheckTime;
    public ArrayList<DiagnosticListener> listeners;
    /**
     * The last refresh result, which MSG_NETWORK_KEEP resends to listeners.
     */
    public StateResult<List<RemotePackageInfo>> lastResult;
    /**
     * The serial number from the previous refresh. It is null until then, so the first refresh
     * never reports a change.
     */
    public String lastSerialNo = null;
    /**
     * The download strategy from the most recently decoded server reply.
     */
    public Strategy strategy;

    public DiagnosticUpdater(DraroNexContext context) {
        packageStore = context.packageManager;
        settings = context.settings.state;
        loginResult = null;
        running = new AtomicBoolean(false);
        listeners = new ArrayList<>();
        lastResult = null;
        lastCulture = null;
        lastCheckTime = 0;
    }

    @Override
    public void onStart() {
        thread = new HandlerThread("DiagnosticUpdater$1");
        thread.start();

        handler = new DiagnosticHandler(thread.getLooper(), this);
    }

    @Override
    public void onStop() {
        thread.quit();
        running.set(false);
    }

    public interface DiagnosticListener {
        void checkDiagnosticCompleted(StateResult<List<RemotePackageInfo>> result, boolean serialNoChanged);
    }

    public synchronized void requestUpdate(Boolean normal) {
        // Returns without notifying listeners if a request is already running, nobody is logged
        // in, or the package manager's service client has not finished loading packages.
        if (running.get() || loginResult == null || !packageStore.serviceClient.isLoadPackageComplete()) {
            return;
        }

        if (!isRunning()) {
            start();
        }
        running.set(true);
        // needsRefresh has side effects: before the message is queued, it may reset lastCheckTime
        // and lastCulture and clear lastResult.
        Message message = Message.obtain(handler, needsRefresh(normal) ? DiagnosticHandler.MSG_NETWORK_REFRESH : DiagnosticHandler.MSG_NETWORK_KEEP);
        handler.sendMessage(message);
    }

    /**
     * Returns true if any of these hold: the last result is missing, failed or empty; more than
     * 180000 ms have passed; the culture differs from lastCulture or from the profile's previous
     * culture; or normal is true. Example: a good result from 60 s ago, no culture change and
     * normal false give false, so listeners receive the cached list.
     */
    public boolean needsRefresh(boolean normal) {
        String language = settings.appInfo.getUserProfile().getCulture();
        String preLanguage = settings.appInfo.getUserProfile().getPreCulture();
        boolean resultIsBad = lastResult == null
                || !lastResult.isSuccess()
                || ArrayUtil.isNullOrEmpty(lastResult.data);

        // This difference is in milliseconds and is compared with 60 × 3 × 1000 = 180000 ms.
        long timeIntervalSec = System.currentTimeMillis() - lastCheckTime;
        if (resultIsBad
                || timeIntervalSec > 60 * 3 * 1000
                || !TextUtils.equals(language, lastCulture)
                || !TextUtils.equals(language, preLanguage)
                || normal) {
            lastCheckTime = System.currentTimeMillis();
            if (!TextUtils.equals(lastCulture, language)) {
                lastCulture = language;
            }
            // clearLastResult empties the old list in place, so anyone still holding the earlier
            // lastResult.data sees an empty list.
            clearLastResult();
            return true;
        }

        return false;
    }

    public void clearLastResult() {
        if (lastResult == null) {
            return;
        }
        if (lastResult.data != null) {
            lastResult.data.clear();
            lastResult.data = null;
        }
        lastResult = null;
    }

    public static void notifyListeners(DiagnosticUpdater updater, StateResult<List<RemotePackageInfo>> result, boolean serialNoChanged) {
        // An exception from one listener is printed and does not stop the rest.
        for (DiagnosticListener listener : updater.listeners) {
            try {
                listener.checkDiagnosticCompleted(result, serialNoChanged);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loginCompleted(OperatingResult<LoginResult> result) {
        // Only a successful login with a non-null result is stored. The refresh is then forced
        // with normal set to true.
        if (result.isSuccess() && result.Result != null) {
            loginResult = result.Result;
            requestUpdate(true);
        }
    }

    /**
     * Unlike requestUpdate, this does not check running, login or package-load state; it queues a
     * refresh after the given delay in every case.
     */
    public void scheduleCheck(long timeInMills) {
        if (!isRunning()) {
            start();
        }

        running.set(true);
        Message msg = Message.obtain(handler, DiagnosticHandler.MSG_NETWORK_REFRESH);
        handler.sendMessageDelayed(msg, timeInMills);
    }

    public final class DiagnosticHandler extends Handler {
        public static final int MSG_NETWORK_REFRESH = 0;
        private static final int MSG_NETWORK_KEEP = 1;
        /**
         * Created on the first refresh that has a login, then cleared once. fillParameter reads
         * its entries.
         */
        public VehicleCache cache;
        public DiagnosticUpdater owner;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NETWORK_REFRESH: {
                    StateResult<List<RemotePackageInfo>> result = null;
                    try {
                        // The bare loginResult reads the enclosing updater; onStart passes that
                        // same updater as owner.
                        if (loginResult == null) {
                            Log.e(TAG, "Get remote diagnostic packages failed,remoteSession is null");
                            // 20010 is at least 20001, so this path also schedules a retry further
                            // down.
                            result = new StateResult<>(20010);
                        } else {
                            if (cache == null) {
                                cache = new VehicleCache();
                                cache.clear();
                            }

                            GetRemotePackageParameter param = new GetRemotePackageParameter();
                            param.CultureInfo = owner.settings.appInfo.getUserProfile().getCulture();
                            param.LanguageCode = ClientConfigStorage.getInstance().getLanguageCode(param.CultureInfo, null);
                            // A culture with no mapped language code fails with 20010, and the
                            // server is not called.
                            if (TextUtils.isEmpty(param.LanguageCode)) {
                                Log.e(TAG, "Get remote diagnostic packages failed,culture info:" + param.CultureInfo);
                                result = new StateResult<>(20010);
                            } else {
                                fillParameter(param);
                                Log.i(TAG, "start Get remote diagnostic packages...");
                                StateResult<String> res = CloudServices.getInstance().getUpgradeSvc().getRemotePackages(param.toString());
                                result = parseResponse(res, param);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = new StateResult<>(20010);
                    }

                    if (result != null) {
                        if (!result.isSuccess() || ArrayUtil.isNullOrEmpty(result.data)) {
                            Log.i(TAG, "Get remote diagnostic packages completed,code:" + result.code);
                        } else {
                            // Filtering runs before caching and publishing. The cache value joins
                            // the remaining CodeNo values with ", " and keeps a trailing
                            // separator, e.g. "A1, B2, ".
                            result.data = filterPackages(result);
                            StringBuilder builder = new StringBuilder();
                            for (RemotePackageInfo packageInfo : result.data) {
                                builder.append(packageInfo.CodeNo + ", ");
                            }
                            FileCache.get(AppContext.getContext()).putAsString("RemotePackageCodeCache", builder.toString());
                        }
                    }

                    // A failed result replaces lastResult too, so the next needsRefresh treats it
                    // as bad and refreshes.
                    owner.lastResult = result;
                    boolean serialNoChanged = false;
                    String serialNo = owner.loginResult != null ? owner.loginResult.SerialNo : "";
                    // A change is reported only when both the new and the previous serial numbers
                    // are non-empty and differ. An empty serial number is still stored, so the
                    // next comparison is skipped.
                    if (!TextUtils.isEmpty(serialNo) && !TextUtils.isEmpty(owner.lastSerialNo) && !TextUtils.equals(serialNo, owner.lastSerialNo)) {
                        serialNoChanged = true;
                    }
                    owner.lastSerialNo = serialNo;
                    notifyListeners(owner, result, serialNoChanged);
                    // Both steps run before any retry is queued, and scheduleCheck starts the
                    // machine again when needed.
                    owner.running.set(false);
                    owner.stop();


                    // A server-side error code triggers another request shortly after
                    if (result != null && result.code >= 20001) {
                        Log.e(TAG, "Get remote diagnostic packages completed,code:" + result.code + "，Restart request packages....");
                        owner.scheduleCheck(2500);
                    }
                    break;
                }
                // Resends the cached result without contacting the server; serialNoChanged is
                // always false.
                case MSG_NETWORK_KEEP: {
                    notifyListeners(owner, owner.lastResult, false);
                    owner.running.set(false);
                    owner.stop();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }

        /**
         * Needs a non-null cache and owner.loginResult, which the refresh path ensures before
         * calling it. Apart from the serial number and ticket, every field is set to a fixed
         * value.
         */
        public void fillParameter(GetRemotePackageParameter param) {
            new ArrayList<>(cache.entries.values());
            LoginResult customSession = owner.loginResult;
            param.ProductSN = customSession.SerialNo;
            param.Server = "EN";
            param.Ticket = customSession.SessionID;
            param.NumPerCode = 1;
            param.AppPartialCode = 1;
            param.AppPartialFlag = 1;
            param.Func = 0;
            param.AllowPreOutOfDate = true;
        }

        /**
         * If the profile culture changed while the request was in flight, the reply is dropped
         * with 20010; a null reply gives 20011. Otherwise the culture is saved as preCulture,
         * which keeps needsRefresh's previous-culture test satisfied until the culture changes
         * again.
         */
        public StateResult<List<RemotePackageInfo>> parseResponse(StateResult<String> res, GetRemotePackageParameter param) {
            String culture = owner.settings.appInfo.getUserProfile().getCulture();
            if (!param.CultureInfo.equals(culture)) {
                StateResult<List<RemotePackageInfo>> result = new StateResult<>(20010);
                Log.e(TAG, " processServerResponse: culture Info error!");
                return result;
            }

            if (res == null) {
                Log.e(TAG, "error list RemotePackage is null!");
                StateResult<List<RemotePackageInfo>> result = new StateResult<>(20011);
                return result;
            }

            if (!TextUtils.isEmpty(param.CultureInfo)) {
                owner.settings.appInfo.getUserProfile().setPreCulture(param.CultureInfo);
            }
            StateResult<List<RemotePackageInfo>> result = null;
            String encryptData = res.data;
            // The reply code is copied even when the data is empty. On an IOException during
            // decoding, the code stays and data remains null.
            try {
                result = new StateResult<>();
                result.code = res.code;
                if (!TextUtils.isEmpty(encryptData)) {
                    encryptData = ZipUtils.decompress(Base64Utils.decodeBase64(encryptData));
                    ServiceRemotePackageInfo serviceRemotePackageInfo = JSON.parseObject(encryptData, ServiceRemotePackageInfo.class);
                    owner.strategy = serviceRemotePackageInfo.StrategyInfo;
                    result.data = serviceRemotePackageInfo.PSUpdateSoftWithSecurityList;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Removes entries whose CodeNo maps to a delete or expire operation in the local package
         * config for the current culture; null entries are kept. The list in result.data is
         * changed in place and returned.
         */
        private List<RemotePackageInfo> filterPackages(StateResult<List<RemotePackageInfo>> result) {
            String culture = owner.settings.appInfo.getUserProfile().getCulture();
            if (result.isSuccess() && !ArrayUtil.isNullOrEmpty(result.data)) {
                Map<String, String> operations = ClientConfigStorage.getLocalPkgConfig(culture);
                if (!ArrayUtil.isNullOrEmpty(operations)) {
                    Iterator<RemotePackageInfo> iter = result.data.iterator();
                    while (iter.hasNext()) {
                        RemotePackageInfo temp = iter.next();
                        if (temp == null) {
                            continue;
                        }

                        String operation = operations.get(temp.CodeNo);
                        if (!TextUtils.isEmpty(operation)
                                && (ClientConfigStorage.isDeleteOper(operation) || ClientConfigStorage.isExpireOper(operation))) {
                            iter.remove();
                        }
                    }
                }
            }
            return result.data;
        }

        public DiagnosticHandler(Looper looper, DiagnosticUpdater parent) {
            super(looper);
            owner = parent;
        }
    }

    private static final String TAG = "DPUpdater";
}
