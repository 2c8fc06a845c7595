/*
 * Connects calls from a Cordova web layer to account, agreement and subscription operations. Each
 * public action method hands a static worker to the inherited thread pool. Most workers build a
 * parameter object from the JSON arguments, call the cloud auth service, and update the shared
 * login manager or local preferences on success. The removal and listing workers for third-party
 * accounts instead work directly on the local SQLite table "diag_biz_data". Replies go back either
 * through the call's CallbackContext via retResult, or, for login and SMS sending, through the
 * plugin's global event channel via retGlobalResult. Several workers first require a logged-in
 * session and otherwise reply with code 20001; the static dispatch methods at the end run the same
 * workers directly.
 */
package com.peldatix.executor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.parameter.AgreementPolicyAcceptParameter;
import com.draronex.dcloud.parameter.AgreementPolicyGetParameter;
import com.draronex.dcloud.parameter.BindNewAccountParameter;
import com.draronex.dcloud.parameter.CodeCheckingParameter;
import com.draronex.dcloud.parameter.EditUserInfoParameter;
import com.draronex.dcloud.parameter.RegisterParameter;
import com.draronex.dcloud.parameter.RestPasswordParameter;
import com.draronex.dcloud.parameter.SendCheckCodeParameter;
import com.draronex.dcloud.result.AccountRegisterResult;
import com.draronex.dcloud.result.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.result.AgreementPolicyGetResult;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.AuthSvc;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;
import com.draronex.settings.ClientConfigStorage;
import com.draronex.settings.model.X2.User;

import netutils.ConfigKeys;
import app.quaretro.BizDataStore;
import storage.DatabaseHelper;
import identity.DiagClientIdentity;
import app.media.JsonHelper;
import prefs.PreferenceStore;
import json.JsonUtil;
import prefs.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on ActionExecutor for submitInThreadPool, retResult and getPlugin. Every action method
 * only schedules work and returns at once, so each reply arrives later from a pool thread.
 */
public class UserCenterExecutor extends ActionExecutor {

    public UserCenterExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * Uses the submitInThreadPool overload without the callback; the worker replies "1" or "0"
     * itself through the captured callbackContext.
     */
    public void checkActivated(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doCheckActivated(this, callbackContext));
    }

    /**
     * Uses the overload that also receives the callback, but doLogin writes nothing to it; its
     * only effect is a new login request on the shared login manager.
     */
    public void login(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doLogin());
    }

    public void userLogout(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doUserLogout(this, callbackContext));
    }

    public void activateSubscriptionService(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doActivateSubscriptionService(this, args, callbackContext));
    }

    /**
     * Behaves exactly like login: refreshing subscription state is done by asking the login
     * manager to log in again.
     */
    public void refreshSubscriptionService(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doRefreshSubscriptionState());
    }

    /**
     * The registration result is not written to this callback; doUserLogin posts it under the
     * global event "USER_LOGIN_EVENT" instead.
     */
    public void userLogin(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doUserLogin(this, args));
    }

    /**
     * As with userLogin, the outcome is posted under the global event "USER_SEND_SMS_EVENT" rather
     * than to this callback.
     */
    public void sendSMSCode(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doSendSMSCode(this, args));
    }

    public void bindNewAccount(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doBindNewAccount(this, args, callbackContext));
    }

    public void getThirdPartyAccounts(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doGetThirdPartyAccounts(this, callbackContext));
    }

    public void removeThirdPartyAccount(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doRemoveThirdPartyAccount(this, args, callbackContext));
    }

    public void getAgreementPolicy(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doGetAgreementPolicy(this, args, callbackContext));
    }

    /**
     * doAcceptAgreementPolicy is an instance method, so the lambda captures this implicitly
     * instead of passing the executor.
     */
    public void acceptAgreementPolicy(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doAcceptAgreementPolicy(args, callbackContext));
    }

    public void codeChecking(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doCodeChecking(this, args, callbackContext));
    }

    public void restPassword(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doRestPassword(this, args, callbackContext));
    }

    public void editUserInfo(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doEditUserInfo(this, args, callbackContext));
    }

    /**
     * Reads the first JSON object of args. "activeType" selects the service call, 0 meaning
     * registerWithActivation and anything else meaning register. "type" selects the credentials, 0
     * meaning Phone plus CheckCode and anything else meaning Email. For example,
     * {"activeType":0,"type":1,"Email":"x","Password":"p"} sends Email and Password through
     * registerWithActivation. Serial number and hardware id are added from the device in every
     * case.
     */
    private static void doUserLogin(UserCenterExecutor executor, JSONArray args) {
        DiagnosticApplicationPlugin plugin = executor.getPlugin();
        int diagClientId = DiagClientIdentity.diagClientId;
        try {
            // When the settings gate says the event should not be processed, nothing is sent at
            // all, neither a request nor an event.
            boolean eventProsess = AppSettings.shouldProcessEvent("USER_LOGIN_EVENT", plugin);
            if (eventProsess) {
                JsonHelper helper = JsonHelper.Holder.INSTANCE;
                JSONObject object = helper.getFirstObject(args);
                int activeType = helper.getIntField(object, "activeType");
                int loginType = helper.getIntField(object, "type");
                boolean isActivate = activeType == 0;
                boolean isPhone = loginType == 0;
                RegisterParameter parameter = new RegisterParameter();
                if (isPhone) {
                    parameter.Phone = helper.getStringField(object, "Phone");
                    parameter.CheckCode = helper.getStringField(object, "CheckCode");
                } else {
                    parameter.Email = helper.getStringField(object, "Email");
                }
                parameter.Password = helper.getStringField(object, "Password");
                parameter.SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
                parameter.Hwid = DeviceInfo.getHwidParameter();
                AuthSvc auth = CloudServices.getInstance().getAuthSvc();
                OperatingResult result = null;
                if (isActivate) {
                    result = auth.registerWithActivation(parameter);
                } else {
                    result = auth.register(parameter);
                }
                // On success the payload is cast to AccountRegisterResult. If it held another
                // type, the ClassCastException would land in the catch below and no event would be
                // posted.
                if (result != null && result.isSuccess()) {
                    // The client ID is saved before the bean check, so a success without user info
                    // still stores it.
                    DiagClientIdentity.saveClientId(((AccountRegisterResult) result.Result).getClientID());
                    AccountRegisterResult.UserInfoBean userBean = ((AccountRegisterResult) result.Result).getUserInfo();
                    AccountRegisterResult.ServiceSetBean serviceBean = ((AccountRegisterResult) result.Result)
                            .getServiceSet();
                    // The local user is saved, marked with login status 1, and a login is
                    // requested only when both the user info and the service set are present.
                    if (userBean != null && serviceBean != null) {
                        User userInfo = new User();
                        userInfo.setAvatarUrl(userBean.getAvatarUrl());
                        userInfo.setEmail(userBean.getEmail());
                        userInfo.setNickName(userBean.getNickName());
                        userInfo.setPhone(userBean.getPhone());
                        userInfo.setLoginStatus(1);
                        BaseApplicationPlugin.draroNexContext.loginManager.saveUser(userInfo);
                        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                    }
                }
                // Posted even when result is null or failed, so the web side hears back unless the
                // gate was off or an exception was thrown.
                plugin.retGlobalResult("USER_LOGIN_EVENT", result);
            }
        } catch (Exception e) {
            Log.e("c", "err " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ends the session on the login manager, then resets the stored device id, activation time,
     * activated flag and last sync time. It replies "1" unconditionally because none of these
     * steps reports failure.
     */
    private static void doUserLogout(UserCenterExecutor executor, CallbackContext callbackContext) {
        BaseApplicationPlugin.draroNexContext.loginManager.clearSession();
        int diagClientId = DiagClientIdentity.diagClientId;
        // Repeats the write until the stored value reads back empty, so later reads of the device
        // id see the cleared value.
        do {
            AppPrefs.putString("draronex_deviceid", "");
        } while (!TextUtils.isEmpty(AppPrefs.getString("draronex_deviceid")));
        AppPrefs.putLong("draronex_activetime", 0L);
        AppPrefs.putInt("draronex_isactivated", 0);
        AppPrefs.putLong("draronex_lastsynctime", 0L);
        executor.retResult(callbackContext, "1");
    }

    /**
     * Copies Phone, Email and Type from the first argument object, whichever are present, and
     * posts the service's answer under "USER_SEND_SMS_EVENT". Exceptions are only logged, so a
     * failure produces no event.
     */
    private static void doSendSMSCode(UserCenterExecutor executor, JSONArray args) {
        DiagnosticApplicationPlugin plugin = executor.getPlugin();
        int diagClientId = DiagClientIdentity.diagClientId;
        try {
            boolean eventProsess = AppSettings.shouldProcessEvent("USER_SEND_SMS_EVENT", plugin);
            if (eventProsess) {
                JsonHelper helper = JsonHelper.Holder.INSTANCE;
                JSONObject object = helper.getFirstObject(args);
                SendCheckCodeParameter parameter = new SendCheckCodeParameter();
                parameter.Phone = helper.getStringField(object, "Phone");
                parameter.Email = helper.getStringField(object, "Email");
                parameter.Type = helper.getStringField(object, "Type");
                AuthSvc auth = CloudServices.getInstance().getAuthSvc();
                plugin.retGlobalResult("USER_SEND_SMS_EVENT", auth.sendCheckCode(parameter));
            }
        } catch (Exception e) {
            Log.e("c", "err " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replies with the strings "1" or "0", not a number or boolean.
     */
    private static void doCheckActivated(UserCenterExecutor executor, CallbackContext callbackContext) {
        boolean isActivated = DeviceInfo.isActivated(AppContext.getContext());
        executor.retResult(callbackContext, isActivated ? "1" : "0");
    }

    private static void doLogin() {
        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
    }

    private static void doRefreshSubscriptionState() {
        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
    }

    /**
     * Clears the session before requesting login, so the new login starts without the previous
     * session id.
     */
    private static void doResetSubscriptionState() {
        BaseApplicationPlugin.draroNexContext.loginManager.clearSession();
        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
    }

    /**
     * Sends args[0] as the card password with the current session id. On code 4, or on success
     * with data.IsOK, it requests a fresh login. A successful result whose data asks for it also
     * triggers a subscription client-config sync. The service result is returned as
     * OperatingResult JSON; otherwise the reply is built with code 20001.
     */
    private static void doActivateSubscriptionService(UserCenterExecutor executor, JSONArray args,
                                                      CallbackContext callbackContext) {
        StateResult<ActivateSubscriptionServiceResult> result = null;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            ActivateSubscriptionServiceParameter parameter = new ActivateSubscriptionServiceParameter();
            parameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            String cardPassword = "";
            try {
                // An empty or null first argument leaves cardPassword as "", because
                // JSONArray.isNull is true for an index past the end.
                if (args != null && !args.isNull(0) && args.length() > 0) {
                    cardPassword = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            parameter.CardPassword = cardPassword;
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            result = auth.activateSubscriptionService(parameter);
            if (result != null) {
                // Code 4 is checked before isSuccess, so it leads to a re-login whether or not it
                // counts as success.
                if (result.code == 4) {
                    BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                } else if (result.isSuccess()) {
                    if (result.data != null && result.data.IsOK) {
                        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                    }
                }
                if (result.isSuccess() && result.data != null) {
                    if (result.data.needRefreshClientConfig()) {
                        ClientConfigStorage.syncClientConfig(
                                BaseApplicationPlugin.draroNexContext.settings.state,
                                ConfigKeys.SUBSCRIPTION);
                    }
                }
                OperatingResult opResult = result.toOperatingResult();
                executor.retResult(callbackContext, JsonUtil.toJSONString(opResult));
                return;
            }
        }
        // Reached when the user is not logged in or the service returned null; an empty
        // StateResult is created so the fallback reply always has a body.
        if (result == null) {
            result = new StateResult<ActivateSubscriptionServiceResult>();
        }
        OperatingResult opResult = result.toOperatingResult(20001);
        executor.retResult(callbackContext, JsonUtil.toJSONString(opResult));
    }


    /**
     * Sends the old and new phone, email and check codes with the session id, then replies with
     * the service's integer code, or 20001 if not logged in or no result came back. On success
     * only non-empty new values are written to the "User" preference store. For example, NewPhone
     * "" with NewEmail "a@b" updates only Email.
     */
    private static void doBindNewAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) {
        int response = 20001;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JsonHelper helper = JsonHelper.Holder.INSTANCE;
            JSONObject object = helper.getFirstObject(args);
    
            BindNewAccountParameter parameter = new BindNewAccountParameter();
            parameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            parameter.CheckCode = helper.getStringField(object, "CheckCode");
            parameter.NewCheckCode = helper.getStringField(object, "NewCheckCode");
            parameter.Phone = helper.getStringField(object, "Phone");
            parameter.NewPhone = helper.getStringField(object, "NewPhone");
            parameter.Email = helper.getStringField(object, "Email");
            parameter.NewEmail = helper.getStringField(object, "NewEmail");
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            StateResult result = auth.bindNewAccount(parameter);
            if (result != null) {
                if (result.isSuccess()) {
                    String newPhone = parameter.NewPhone;
                    String newEmail = parameter.NewEmail;
                    if (!TextUtils.isEmpty(newPhone)) {
                        PreferenceStore.getInstance("User").putString("Phone", newPhone);
                    }
                    if (!TextUtils.isEmpty(newEmail)) {
                        PreferenceStore.getInstance("User").putString("Email", newEmail);
                    }
                }
                response = result.code;
            } else {
                response = 20001;
            }
        }
        executor.retResult(callbackContext, response);
    }

    /**
     * Deletes the rows of "diag_biz_data" whose Guid equals args[0], then replies 1 if at least
     * one row was removed and 0 otherwise. No cloud call is made.
     */
    private static void doRemoveThirdPartyAccount(UserCenterExecutor executor, JSONArray args,
                                                  CallbackContext callbackContext) {
        String id = "";
        if (args != null) {
            try {
                if (!args.isNull(0) && args.length() > 0) {
                    id = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SQLiteDatabase db = ((DatabaseHelper) BizDataStore.InstanceHolder.INSTANCE.store).getWritableDatabase();
        // The id is bound through the "?" placeholder rather than formatted into the SQL text;
        // Locale.ENGLISH keeps the format independent of the device locale.
        int count = db.delete("diag_biz_data", String.format(Locale.ENGLISH, "%s = ?", "Guid"),
                new String[]{id});
        executor.retResult(callbackContext, (count > 0) ? 1 : 0);
    }

    /**
     * Reads the rows with AccountFlag "1", newest UpdateTime first, and groups them by
     * BusinessType into lists of {id, account, time}. For example, rows (A,g1), (B,g2), (A,g3) in
     * that order give {A:[g1,g3], B:[g2]}. The order is kept within each list but not across keys,
     * since HashMap has no order. With no rows the map stays empty.
     */
    private static void doGetThirdPartyAccounts(UserCenterExecutor executor, CallbackContext callbackContext) {
        SQLiteDatabase db = ((DatabaseHelper) BizDataStore.InstanceHolder.INSTANCE.store).getWritableDatabase();
        String selections = String.format(Locale.ENGLISH, "%s = ?", "AccountFlag");
        // The flag is compared as the string "1", passed as a selection argument.
        Cursor cursor = db.query("diag_biz_data", null, selections, new String[]{"1"}, null, null,
                String.format(Locale.ENGLISH, "%s DESC", "UpdateTime"), null);
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                String bizType = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
                if (result.get(bizType) == null) {
                    result.put(bizType, new ArrayList<Map<String, Object>>());
                }
                Map<String, Object> entity = new HashMap<>();
                entity.put("id", cursor.getString(cursor.getColumnIndexOrThrow("Guid")));
                entity.put("account", cursor.getString(cursor.getColumnIndexOrThrow("BusinessKey")));
                entity.put("time", cursor.getLong(cursor.getColumnIndexOrThrow("UpdateTime")));
                result.get(bizType).add(entity);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String jsonResult = JsonUtil.toJSONString(result);
        executor.retResult(callbackContext, jsonResult);
    }

    /**
     * Takes positional arguments: 0 is CapId, 1 is Language and 2 is VersionCode. These go into a
     * single accept item, with the culture taken from the user profile. Unlike the activation
     * worker, the whole StateResult is serialized, not an OperatingResult. A StateResult with code
     * 20001 stands in when the user is not logged in or the service returns null.
     */
    private void doAcceptAgreementPolicy(JSONArray args, CallbackContext callbackContext) {
        StateResult<BooleanResult> result = null;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            AgreementPolicyAcceptParameter parameter = new AgreementPolicyAcceptParameter();
            parameter.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
            parameter.Accepts = new AgreementPolicyAcceptParameter.AcceptItem[1];
            parameter.Accepts[0] = new AgreementPolicyAcceptParameter.AcceptItem();
            JsonHelper helper = JsonHelper.Holder.INSTANCE;
            parameter.Accepts[0].CapId = helper.getStringAt(args, 0);
            parameter.Accepts[0].Language = helper.getStringAt(args, 1);
            parameter.Accepts[0].VersionCode = helper.getIntAt(args, 2);
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            result = auth.acceptAgreementPolicy(parameter);
            if (result != null && result.isSuccess() && result.data != null) {
                boolean isSuccess = result.data.IsOK;
            }
        }
        if (result == null) {
            result = new StateResult<BooleanResult>(20001);
        }
        String jsonResult = JsonUtil.toJSONString(result);
        retResult(callbackContext, jsonResult);
    }


    /**
     * Starts from a StateResult with code 20001, so a caller who is not logged in gets that code
     * with no data. Otherwise the code and message are copied from the service result, and only on
     * success is data replaced by the policy infos.
     */
    private static void doGetAgreementPolicy(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) {
        StateResult opResult = new StateResult<>(20001);
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            String capId = "";
            try {
                if (args != null && !args.isNull(0) && args.length() > 0) {
                    capId = args.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    
            AgreementPolicyGetParameter parameter = new AgreementPolicyGetParameter();
            if (!TextUtils.isEmpty(capId)) {
                // Splits a comma-separated list, for example "a,b" into ["a","b"]. An empty capId
                // leaves CapIds unset.
                parameter.CapIds = capId.split(",");
            }
            parameter.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
            // The UI package version name is sent with the request next to the culture.
            parameter.UiVersion = BaseApplicationPlugin.draroNexContext.settings.state.appInfo
                    .getUiPackage().getVersionName();
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            StateResult<AgreementPolicyGetResult> tmpOpResult = auth.getAgreementPolicy(parameter);
            if (tmpOpResult != null) {
                opResult.code = tmpOpResult.code;
                opResult.msg = tmpOpResult.msg;
                if (tmpOpResult.isSuccess() && tmpOpResult.data != null) {
                    opResult.data = tmpOpResult.data.infos;
                }
            }
        }
        String jsonResult = JsonUtil.toJSONString(opResult);
        executor.retResult(callbackContext, jsonResult);
    }


    /**
     * Forwards Phone, Email, CheckCode and Type for server-side code verification. It replies with
     * the service's integer code, or 20001 if not logged in or no result came back.
     */
    private static void doCodeChecking(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) {
        int response = 20001;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JsonHelper helper = JsonHelper.Holder.INSTANCE;
            JSONObject object = helper.getFirstObject(args);
    
            CodeCheckingParameter parameter = new CodeCheckingParameter();
            parameter.Phone = helper.getStringField(object, "Phone");
            parameter.Email = helper.getStringField(object, "Email");
            parameter.CheckCode = helper.getStringField(object, "CheckCode");
            parameter.Type = helper.getStringField(object, "Type");
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            StateResult tmpOpResult = auth.codeChecking(parameter);
            if (tmpOpResult != null) {
                response = tmpOpResult.code;
            }
        }
        executor.retResult(callbackContext, response);
    }

    /**
     * Forwards Email, CheckCode and new Password without a session id. It replies with the
     * service's code, or 20001 if not logged in or the service returned null.
     */
    private static void doRestPassword(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) {
        int response = 20001;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JsonHelper helper = JsonHelper.Holder.INSTANCE;
            JSONObject object = helper.getFirstObject(args);
        
            RestPasswordParameter parameter = new RestPasswordParameter();
            parameter.Email = helper.getStringField(object, "Email");
            parameter.CheckCode = helper.getStringField(object, "CheckCode");
            parameter.Password = helper.getStringField(object, "Password");
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            StateResult tmpOpResult = auth.restPassword(parameter);
            if (tmpOpResult != null) {
                response = tmpOpResult.code;
            }
        }
        executor.retResult(callbackContext, response);
    }

    /**
     * Reads "Nickname" from the first argument object and sends it with the session id. A missing
     * or null nickname is sent as "". Only a non-empty nickname is copied into the "User"
     * preferences, and only after success. The reply is the service code, or 20001.
     */
    private static void doEditUserInfo(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) {
        int response = 20001;
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JSONObject jsonObject = null;
            if (args != null) {
                try {
                    if (!args.isNull(0) && args.length() > 0) {
                        // getJSONObject throws when the first element is not an object; that is
                        // caught here, leaving jsonObject null and the nickname empty.
                        jsonObject = args.getJSONObject(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            EditUserInfoParameter parameter = new EditUserInfoParameter();
            String nickName = "";
            if (jsonObject != null) {
                if (!TextUtils.isEmpty("Nickname")) {
                    try {
                        if (!jsonObject.isNull("Nickname")) {
                            nickName = jsonObject.getString("Nickname");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            parameter.NickName = nickName;
            parameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            AuthSvc auth = CloudServices.getInstance().getAuthSvc();
            StateResult tmpOpResult = auth.editUserInfo(parameter);
            if (tmpOpResult != null) {
                if (tmpOpResult.isSuccess()) {
                    String newNickName = parameter.NickName;
                    if (!TextUtils.isEmpty(newNickName)) {
                        PreferenceStore.getInstance("User").putString("Nickname", newNickName);
                    }
                }
                response = tmpOpResult.code;
            }
        }
        executor.retResult(callbackContext, response);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void dispatchSendSmsCode(UserCenterExecutor executor, JSONArray args) { doSendSMSCode(executor, args); }
    /**
     * Unlike the public action methods, these dispatch entry points run the worker on the calling
     * thread, without the thread pool.
     */
    public static void dispatchUserLogin(UserCenterExecutor executor, JSONArray args) { doUserLogin(executor, args); }
    public static void dispatchUserLogout(UserCenterExecutor executor, CallbackContext callbackContext) { doUserLogout(executor, callbackContext); }
    public static void dispatchCheckActivated(UserCenterExecutor executor, CallbackContext callbackContext) { doCheckActivated(executor, callbackContext); }
    public static void dispatchGetThirdPartyAccounts(UserCenterExecutor executor, CallbackContext callbackContext) { doGetThirdPartyAccounts(executor, callbackContext); }
    /**
     * Performs the agreement-policy lookup, replying with StateResult JSON through the callback.
     */
    public static void queryAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doGetAgreementPolicy(executor, args, callbackContext); }
    /**
     * Performs the nickname edit, replying with the integer service code.
     */
    public static void updateAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doEditUserInfo(executor, args, callbackContext); }
    /**
     * Performs subscription activation with args[0] as the card password.
     */
    public static void submitAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doActivateSubscriptionService(executor, args, callbackContext); }
    /**
     * Performs agreement acceptance; the worker is an instance method and is called on the given
     * executor.
     */
    public static void loadAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { executor.doAcceptAgreementPolicy(args, callbackContext); }
    /**
     * Performs the phone or email rebinding, updating the "User" preferences on success.
     */
    public static void saveAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doBindNewAccount(executor, args, callbackContext); }
    /**
     * Performs the password reset, replying with the service code.
     */
    public static void syncAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doRestPassword(executor, args, callbackContext); }
    /**
     * Performs check-code verification, replying with the service code.
     */
    public static void checkAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doCodeChecking(executor, args, callbackContext); }
    /**
     * Deletes a local third-party account row by Guid, replying 1 or 0.
     */
    public static void clearAccount(UserCenterExecutor executor, JSONArray args, CallbackContext callbackContext) { doRemoveThirdPartyAccount(executor, args, callbackContext); }
}
