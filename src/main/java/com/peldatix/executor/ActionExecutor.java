/*
 * Base for executors that answer named actions. execute resolves an action name to a method taking
 * (CallbackContext, JSONArray), caches it in executeMap and invokes it. Work is usually pushed to
 * Cordova's thread pool by submitInThreadPool, which first hands the callback to the plugin's
 * retNoResult. Answers go either to one callback through the retResult overloads, most of which
 * ignore callbacks that are null or already finished, or out as global events through
 * retGlobalResult. All of these delegate to the DiagnosticApplicationPlugin obtained from
 * MainActivity.
 */
package com.peldatix.executor;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.DraroNexApp;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqMemberCallServiceParameter;
import com.draronex.dcloud.result.ResDeviceItemResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.settings.model.AppConstant;
import com.draronex.settings.model.UserProfile;
import diag.log.DiagLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ActionExecutor {
    /**
     * Set to the concrete subclass's simple name. It is used as the log prefix and as the
     * controller argument when results are sent.
     */
    public String TAG;
    /**
     * Cache from action name to resolved Method, filled lazily by execute and emptied by
     * releaseResources.
     */
    public final Map<String, Method> executeMap = new HashMap<>();
    private CordovaInterface cordova;
    private MainActivity mainActivity;

    public ActionExecutor(CordovaInterface cordova) {
        TAG = getClass().getSimpleName();
        this.cordova = cordova;
        // The cast throws ClassCastException at construction if Cordova's activity is not a
        // MainActivity.
        this.mainActivity = (MainActivity) cordova.getActivity();
    }

    /**
     * Returns true whether or not the method exists or succeeds; a failure is printed and answered
     * with an error on a callback not yet finished.
     */
    public boolean execute(String method, JSONArray args, CallbackContext callbackContext) {
        DiagLog.verbose("Action: %s.%s", TAG, method);
        try {
            Method execMethod;
            if (executeMap.containsKey(method)) {
                execMethod = executeMap.get(method);
            } else {
                // getDeclaredMethod finds only methods declared on the concrete subclass, not
                // inherited ones, with exactly the parameters (CallbackContext, JSONArray).
                // Private methods are allowed because of setAccessible.
                execMethod = this.getClass().getDeclaredMethod(method, CallbackContext.class, JSONArray.class);
                execMethod.setAccessible(true);
                executeMap.put(method, execMethod);
            }
            // Only found methods are cached, because getDeclaredMethod throws rather than
            // returning null. A failed lookup is retried on the next call.
            if (execMethod != null) {
                // An exception inside the invoked method arrives wrapped in
                // InvocationTargetException. The error text sent below is therefore that wrapper's
                // string.
                execMethod.invoke(this, callbackContext, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callbackContext != null && !callbackContext.isFinished()) {
                callbackContext.error(String.valueOf(e));
            }
        }

        // The result is true whether the method was found, succeeded or failed.
        return true;
    }

    public MainActivity getActivity() {
        return mainActivity;
    }

    public DraroNexApp getApp() {
        return (DraroNexApp) getActivity().getApplication();
    }

    public Map<String, Object> getBaseParam() {
        // A fresh map is built on each call, so callers can add keys without affecting one
        // another.
        Map<String, Object> args = new HashMap<>();
        args.put("CultureInfo", getCulture());
        args.put("Source", AppConstant.Source);
        args.put("Platform", "Android");
        return args;
    }

    public String getCulture() {
        String culture = null;
        try {
            UserProfile user = BaseApplicationPlugin.draroNexContext.settings.getUserProfile();
            culture = user.getCulture();
        } catch (Exception ex) {
            // Any failure reading the stored profile falls back to the device locale's language
            // tag, passed through CommonUtils.reverseCulture. A profile that exists but holds no
            // culture returns null without this fallback.
            culture = CommonUtils.reverseCulture(Locale.getDefault().toLanguageTag());
        }
        return culture;
    }

    public CordovaInterface getCordova() {
        return cordova;
    }

    public DiagnosticApplicationPlugin getPlugin() {
        return getActivity().getApplicationPlugin();
    }

    public void invokeMemberCallService(CallbackContext callbackContext, JSONArray args,
                                        final String serviceName, final String invoke,
                                        final String contentType, String key) {
        JSONObject json = null;
        try {
            // json stays null unless args has a non-null first element that parses as an object.
            if (args != null && !args.isNull(0) && args.length() > 0) {
                json = args.getJSONObject(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int kv=0;
        String content = null;
        // With a key, the content is "key=value" using an integer value. For key "page",
        // {"page":3} gives "page=3", while a missing key, a non-integer value or a missing first
        // object gives "page=0", because those exceptions are caught.
        if (!TextUtils.isEmpty(key)) {
            try {
                if (json.has(key)) {
                    kv = json.getInt(key);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            content = key + "=" + kv;
        } else {
            content = json.toString();
        }
        final String content_ = content;
        // No callback is passed here, so the caller's callback is answered only from inside the
        // task.
        submitInThreadPool(() -> {
            boolean userLogout = false;
            // The single-pass loop lets break skip the service call when the user is not logged
            // in.
            do {
                if (!BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
                    userLogout = true;
                    break;
                }
                ReqMemberCallServiceParameter param = new ReqMemberCallServiceParameter();
                param.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
                param.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();

                param.ServiceName = serviceName;
                param.Invoke = invoke;
                param.Content = content_;
                param.ContentType = contentType;
                OperatingResult result = CloudServices.getInstance().getAuthSvc2().callMemberService(param);
                if (result != null) {
                    // On success, the whole OperatingResult from the service is serialized with
                    // fastjson and sent as a string, without being wrapped again.
                    String payload = JSON.toJSONString(result);
                    retResult(callbackContext, payload);
                } else {
                    userLogout = true;
                }
            } while (false);

            // Being logged out and receiving a null service result both produce an OperatingResult
            // with ErrorCode 20001.
            if (userLogout) {
                retResult(callbackContext, 20001, true);
            }

        });

    }

    public void releaseResources() {
        // Clearing forces the next execute to resolve each method again by reflection.
        if (executeMap != null) {
            executeMap.clear();
        }
    }

    /**
     * 全局事件
     */
    public void retGlobalResult(String action) {
        getPlugin().retGlobalResult(action);
    }

    /**
     * 全局事件
     */
    public void retGlobalResult(String action, Object payload) {
        // The executor's TAG is used as the controller name.
        retGlobalResult(action, TAG, payload);
    }

    /**
     * 全局事件
     */
    public void retGlobalResult(String action, String controller, Object paylaod) {
        // Only this overload and retNoResult return quietly when no plugin is available. The other
        // overloads call the plugin directly.
        if (getPlugin() == null) {
            return;
        }
        getPlugin().retGlobalResult(action, controller, paylaod);
    }

    public void retGlobalResult(JSONArray data) {
        getPlugin().retGlobalResult(data);
    }

    public void retGlobalResult(JSONObject data) {
        getPlugin().retGlobalResult(data);
    }

    /**
     * 设置无错误回调
     */
    public void retNoResult(CallbackContext callbackContext) {
        if (getPlugin() == null) {
            return;
        }
        getPlugin().retNoResult(callbackContext);
    }

    public void retResult(CallbackContext callbackContext, int errorCode) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            // Sends the bare integer as the success value.
            callbackContext.success(errorCode);
        }
    }

    public void retResult(CallbackContext callbackContext, int errorCode, boolean b) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            // With b true, the code is wrapped in an OperatingResult and sent as JSON text, for
            // example ErrorCode 20001. With b false, the bare integer is sent.
            if (b) {
                OperatingResult ret = new OperatingResult();
                ret.ErrorCode = errorCode;
                retResult(callbackContext, JSON.toJSONString(ret));
            } else {
                retResult(callbackContext, errorCode);
            }
        }
    }

    /**
     * Overloads are chosen by static type, so a String argument goes straight to the String
     * overload below and is not wrapped. Any other object becomes Result with ErrorCode 0.
     */
    public void retResult(CallbackContext callbackContext, Object data) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            OperatingResult ret = new OperatingResult();
            ret.ErrorCode = 0;
            ret.Result = data;
            retResult(callbackContext, JSON.toJSONString(ret));
        }
    }

    public void retResult(CallbackContext callbackContext, String data) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            callbackContext.success(data);
        }
    }

    public void retResult(CallbackContext callbackContext, String action, Object payload) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            // Passes TAG as the controller, as retGlobalResult(action, payload) does.
            getPlugin().retResult(callbackContext, action, TAG, payload);
        }
    }

    public void retResult(CallbackContext callbackContext, String action, Object payload, boolean website) {
        retResult(callbackContext, action, TAG, payload, website);
    }

    public void retResult(CallbackContext callbackContext, String action, String controller, Object payload, boolean website) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            getPlugin().retResult(callbackContext, action, controller, payload, website);
        }
    }

    public void retResult(CallbackContext callbackContext, JSONArray payload, boolean website) {
        // No callback check is made here. The plugin receives the callback as given.
        getPlugin().retResult(callbackContext, payload, website);
    }

    public void retResult(CallbackContext callbackContext, JSONObject payload, boolean website) {
        getPlugin().retResult(callbackContext, payload, website);
    }

    public void retResultNew(CallbackContext callbackContext, String ret, boolean isStringMethod) {
        // Only a null callback is filtered out; a finished one is still passed to the plugin.
        if (callbackContext != null) {
            getPlugin().retResultNew(callbackContext, ret, isStringMethod);
        }
    }

    public void setProfileSerialNo(String profileSerialNo, List<ResDeviceItemResult> allDevices) {
        // A null device list clears the serial number to an empty string.
        if (allDevices == null) {
            getPlugin().setProfileSerialNo("");
        } else {
            UserProfile user = BaseApplicationPlugin.draroNexContext.settings.getUserProfile();
            String sn = user.getSerialNo();
            // The given serial is applied when the user has no serial or none of the devices
            // matches it. With user serial "A", devices [A, B] leave it unchanged, while [B] or an
            // empty list apply profileSerialNo.
            if (TextUtils.isEmpty(sn) || allDevices.stream().noneMatch(device -> device.SerialNo.equals(sn))) {
                getPlugin().setProfileSerialNo(profileSerialNo);
            }
        }
    }

    public void submitInThreadPool(Runnable task) {
        submitInThreadPool(null, task);
    }

    public void submitInThreadPool(CallbackContext callbackContext, Runnable task) {
        // The no-result reply goes out before the task is queued, even if no Cordova instance is
        // available to run the task.
        retNoResult(callbackContext);
        if (getCordova() != null) {
            // The returned Future is discarded, so an exception thrown by the task is kept in that
            // Future and never reported.
            getCordova().getThreadPool().submit(task);
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static boolean matchesSerialNo(String sn, ResDeviceItemResult device) { return device.SerialNo.equals(sn); }
}
