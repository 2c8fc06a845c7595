/*
 * Bridges the web front end's account actions to the cloud auth services: check codes and
 * captchas, registration, login, logout, password reset, nickname and avatar changes, account
 * deletion, bound-device lookup, and subscription card queries and activation. Each public entry
 * method only queues a private run method on the thread pool. That run method checks isAuthorized,
 * builds a map from getBaseParam plus fields of the first JSON argument, calls the service, and
 * sends the serialized reply through retResult, or error code 20001 otherwise. Login and
 * registration write the returned user into the shared profile and login manager, while logout,
 * password reset and account deletion wipe that state through resetAppStatus. The static methods
 * at the end run the same work directly on the caller's thread.
 */
package com.peldatix.executor;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqEmailLoginParameter;
import com.draronex.dcloud.parameter.ReqLoginParameter;
import com.draronex.dcloud.parameter.ReqModifyNickNameParameter;
import com.draronex.dcloud.parameter.ReqPhoneLoginParameter;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.ResCaptchaInfoResult;
import com.draronex.dcloud.result.ResDeviceItemResult;
import com.draronex.dcloud.result.ResDeviceResult;
import com.draronex.dcloud.result.ResPreActivateCardResult;
import com.draronex.dcloud.result.ResQueryDeviceSubsResult;
import com.draronex.dcloud.result.ResUserRegisterResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.VciDevice;
import com.draronex.settings.model.X2.User;
import app.media.JsonHelper;
import prefs.PreferenceStore;
import widget.StringCodec;

import java.util.Map;
import java.util.Optional;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录相关
 */
public class UserManagerExecutor extends ActionExecutor {

    /**
     * Hands the Cordova interface to ActionExecutor. The inherited helpers used below
     * (submitInThreadPool, retResult, getBaseParam, getActivity, getPlugin, setProfileSerialNo)
     * come from that chain, since none is defined in this class.
     */
    public UserManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * Queues the deletion so the network call runs off the calling thread; the callback is
     * answered later from runDeleteSelfAccount.
     */
    public void deleteSelfAccount(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runDeleteSelfAccount(args, callbackContext));
    }

    public void getEnableCaptcha(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runGetEnableCaptcha(args, callbackContext));
    }

    public void getCaptchaInfo(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runGetCaptchaInfo(args, callbackContext));
    }

    public void assertCheckCode(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runAssertCheckCode(args, callbackContext));
    }

    public void memberSendCheckCode(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberSendCheckCode(args, callbackContext));
    }


    public void memberModifyAvatarUrl(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberModifyAvatarUrl(args, callbackContext));
    }

    public void memberModifyNickName(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberModifyNickName(args, callbackContext));
    }

    /**
     * The front end's args are dropped, because logout needs only the user token already held by
     * the login manager.
     */
    public void memberLogout(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(
                () -> runMemberLogout(callbackContext));
    }

    public void memberLogin(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberLogin(args, callbackContext));
    }

    public void memberResetPassword(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberResetPassword(args, callbackContext));
    }

    public void memberRegister(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(
                () -> runMemberRegister(args, callbackContext));
    }

    /**
     * Logs only the call; the argument object is read later, on the pool thread.
     */
    public void sendCheckCodeV1(final CallbackContext callbackContext, final JSONArray args) {
        Log.d(TAG, "invoke sendCheckCodeV1");
        submitInThreadPool(
                () -> runSendCheckCodeV1(args, callbackContext));
    }

    /**
     * args are dropped; the ID token request is built from the stored user token alone.
     */
    public void createIdToken(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(
                () -> runCreateIdToken(callbackContext));
    }

    public void queryUserBindDevice(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runQueryUserBindDevice(args, callbackContext));
    }


    /**
     * Sends an account deletion with the stored user token and the CheckCode from the first
     * argument. A successful reply wipes the local user, device and cache state. Non-success
     * replies are passed to the front end whole, and only an unauthorized context or a null reply
     * produces 20001.
     */
    private void runDeleteSelfAccount(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JSONObject jobj = null;
            // An empty array leaves jobj null, since org.json's isNull reports a missing index as
            // null. A first element that is not an object is printed and also leaves jobj null.
            if (null != args && !args.isNull(0) && args.length() > 0) {
                try {
                    jobj = args.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Defaults to an empty code, so the request still carries the CheckCode key when the
            // argument is missing or the field is JSON null.
            String checkCode = "";
            if (null != jobj && !TextUtils.isEmpty("CheckCode")) {
                try {
                    if (!jobj.isNull("CheckCode")) {
                        checkCode = jobj.getString("CheckCode");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // getBaseParam supplies the common request fields and the token and code are added on
            // top; by Map.put, an equal key already in the base map would be replaced.
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("CheckCode", checkCode);

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().deleteSelfAccount(paramJson);
            if (result != null) {
                if (result.isSuccess()) {
                    // The reset runs before retResult, so when the front end hears of success the
                    // local session and device state are already gone.
                    resetAppStatus();
                }
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Wipes everything tied to the signed-in account: the stored serial number and device ID, and
     * the user, since uptUserProfile with null clears the session and token and saves. It also
     * clears the detected VCI channels, the download manager and the local package tree. Shared by
     * account deletion, logout and password reset, each on success only.
     */
    private void resetAppStatus() {
        DeviceInfo.setSerialNo(getActivity(), "");
        DeviceInfo.setDeviceID(getActivity(), "");
        uptUserProfile(null, false);
        BaseApplicationPlugin.draroNexContext.vciDetector.clearChannels();
        BaseApplicationPlugin.draroNexContext.downloadManager.reset();
        BaseApplicationPlugin.draroNexContext.localPackageCache.clearTree();
    }

    /**
     * Asks the service whether a captcha applies to the given Type and AccountId. The map is
     * passed as a fastjson object tree from JSON.toJSON, not as a string as most calls here do.
     * Any exception inside the try is logged and answered with 20001.
     */
    private void runGetEnableCaptcha(final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
                JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
                // getFirstObject reads the first argument; both fields are forwarded as strings
                // under the same key names the front end used.
                JSONObject jobj = jsonHelper.getFirstObject(args);
                Map<String, Object> paramMap = getBaseParam();
                paramMap.put("Type", jsonHelper.getStringField(jobj, "Type"));
                paramMap.put("AccountId", jsonHelper.getStringField(jobj, "AccountId"));

                OperatingResult<Object> result =
                        CloudServices.getInstance().getAuthSvc2().getEnableCaptcha(JSON.toJSON(paramMap));
                if (result != null) {
                    retResult(callbackContext, JSON.toJSONString(result));
                }
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "get getEnableCaptcha error. " + e.getMessage());
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Same shape as runGetEnableCaptcha, including the JSON.toJSON argument and the catch-all
     * logging. The reply payload here is a ResCaptchaInfoResult.
     */
    private void runGetCaptchaInfo(final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
                JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
                JSONObject jobj = jsonHelper.getFirstObject(args);
                Map<String, Object> paramMap = getBaseParam();
                paramMap.put("Type", jsonHelper.getStringField(jobj, "Type"));
                paramMap.put("AccountId", jsonHelper.getStringField(jobj, "AccountId"));

                OperatingResult<ResCaptchaInfoResult> result =
                        CloudServices.getInstance().getAuthSvc2().getCaptchaInfo(JSON.toJSON(paramMap));
                if (result != null) {
                    retResult(callbackContext, JSON.toJSONString(result));
                }
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "get getCaptchaInfo error. " + e.getMessage());
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Verifies a check code through getAuthSvc, the only call in this class that uses that service
     * instead of getAuthSvc2.
     */
    private void runAssertCheckCode(final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
                JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
                JSONObject jobj = jsonHelper.getFirstObject(args);
                Map<String, Object> paramMap = getBaseParam();
                String phone = jsonHelper.getStringField(jobj, "Phone");
                String email = jsonHelper.getStringField(jobj, "Email");
                if (!TextUtils.isEmpty(phone)) {
                    paramMap.put("Phone", phone);
                } else {
                    paramMap.put("Email", email);
                }
                paramMap.put("CheckCode", jsonHelper.getStringField(jobj, "CheckCode"));
                paramMap.put("Type", jsonHelper.getStringField(jobj, "Type"));
                OperatingResult<BooleanResult> result =
                        CloudServices.getInstance().getAuthSvc().assertCheckCode(JSON.toJSON(paramMap));
                if (result != null) {
                    retResult(callbackContext, JSON.toJSONString(result));
                }
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "get AssertCheckCode error. " + e.getMessage());
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Sends a check code to the signed-in account, identified by its user token rather than by
     * phone or email. CodeLength is forwarded as the string read from the argument, not converted
     * to a number.
     */
    private void runMemberSendCheckCode(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String type = jsonHelper.getStringField(jobj, "Type");
            String codeLength = jsonHelper.getStringField(jobj, "CodeLength");
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("Type", type);
            paramMap.put("CodeLength", codeLength);

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberSendCheckCode(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Updates the avatar from the front end's filePath. On success, the converted value is written
     * into the current user and saved without a token login.
     */
    private void runMemberModifyAvatarUrl(final JSONArray args,
                                          final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JSONObject jobj = null;
            if (null != args && !args.isNull(0) && args.length() > 0) {
                try {
                    jobj = args.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String filePath = "";
            if (null != jobj && !TextUtils.isEmpty("filePath")) {
                try {
                    if (!jobj.isNull("filePath")) {
                        filePath = jobj.getString("filePath");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The conversion happens before both the request and the local update, so server and
            // profile receive the same value; an absent filePath is converted from the empty
            // string.
            filePath = StringCodec.toUrl("UserProfile", filePath);

            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("AvatarUrl", filePath);

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberModifyAvatarUrl(paramJson);
            if (result != null) {
                if (result.isSuccess()) {
                    // Edits the profile's existing User in place and stores it again. The false
                    // flag saves the user without touching the token or requesting an online
                    // login.
                    User user = BaseApplicationPlugin.draroNexContext.getUserProfile().getUser();
                    user.setAvatarUrl(filePath);
                    uptUserProfile(user, false);
                }
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Changes the nickname through a typed ReqModifyNickNameParameter instead of a map, so
     * getBaseParam is not used for this request.
     */
    private void runMemberModifyNickName(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JSONObject jobj = null;
            if (null != args && !args.isNull(0) && args.length() > 0) {
                try {
                    jobj = args.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ReqModifyNickNameParameter reqModifyNickNameParameter = new ReqModifyNickNameParameter();
            String nickName = "";
            if (null != jobj && !TextUtils.isEmpty("NickName")) {
                try {
                    if (!jobj.isNull("NickName")) {
                        nickName = jobj.getString("NickName");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reqModifyNickNameParameter.NickName = nickName;
            reqModifyNickNameParameter.UserToken =
                    BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();

            OperatingResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberModifyNickName(reqModifyNickNameParameter);
            if (result != null) {
                // The reply goes to the front end first. The copy under the Nickname key of the
                // User preference store is written afterwards, only on success, and the profile's
                // User object is not changed here.
                retResult(callbackContext, JSON.toJSONString(result));
                //更新本地保存的昵称信息
                if (result.isSuccess()) {
                    PreferenceStore.getInstance("User").putString("Nickname", reqModifyNickNameParameter.NickName);
                }
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Logs out with the stored token. On success, local state is wiped before the full reply is
     * sent. On failure, only result.ErrorCode goes back through the error form of retResult; every
     * other call here passes a failure reply through whole.
     */
    private void runMemberLogout(final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult result = CloudServices.getInstance().getAuthSvc2().memberLogout(paramJson);
            if (result != null) {
                if (result.isSuccess()) {
                    resetAppStatus();
                    retResult(callbackContext, JSON.toJSONString(result));
                } else {
                    retResult(callbackContext, result.ErrorCode, true);
                }

                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Logs in by email or phone, plus password, country code and the hardware ID from DeviceInfo.
     * A non-empty Email selects ReqEmailLoginParameter; otherwise a phone login is built even when
     * Phone is empty. For example, {"Email":"","Phone":"5551234"} gives a phone login.
     */
    private void runMemberLogin(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String email = jsonHelper.getStringField(jobj, "Email");
            String phone = jsonHelper.getStringField(jobj, "Phone");
            String password = jsonHelper.getStringField(jobj, "Password");
            String countryCode = jsonHelper.getStringField(jobj, "CountryCode");
            ReqLoginParameter reqLoginParameter;
            if (!TextUtils.isEmpty(email)) {
                ReqEmailLoginParameter reqEmailLoginParameter = new ReqEmailLoginParameter();
                reqEmailLoginParameter.Email = email;
                reqLoginParameter = reqEmailLoginParameter;
            } else {
                ReqPhoneLoginParameter reqPhoneLoginParameter = new ReqPhoneLoginParameter();
                reqPhoneLoginParameter.Phone = phone;
                reqLoginParameter = reqPhoneLoginParameter;
            }

            // The shared fields are set on the base type after the branch, so both login kinds
            // carry Hwid, Password and CountryCode.
            reqLoginParameter.Hwid = DeviceInfo.getHwidParameter();
            reqLoginParameter.Password = password;
            reqLoginParameter.CountryCode = countryCode;

            OperatingResult result = CloudServices.getInstance().getAuthSvc2().memberLogin(reqLoginParameter);
            if (result != null) {
                // The reply is sent before the profile is filled. The payload is cast to
                // ResUserRegisterResult, the same type registration stores.
                retResult(callbackContext, JSON.toJSONString(result));
                if (result.isSuccess() && result.Result != null) {
                    ResUserRegisterResult resUserRegister = (ResUserRegisterResult) result.Result;
                    setResultToProfileForUserLogin(resUserRegister);
                }
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Resets the password by email or phone with a check code, email taking precedence when both
     * are present. Success runs resetAppStatus, which leaves no user token stored.
     */
    private void runMemberResetPassword(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String email = jsonHelper.getStringField(jobj, "Email");
            String phone = jsonHelper.getStringField(jobj, "Phone");
            String password = jsonHelper.getStringField(jobj, "Password");
            String checkCode = jsonHelper.getStringField(jobj, "CheckCode");
            Map<String, Object> paramMap = getBaseParam();
            if (!TextUtils.isEmpty(email)) {
                paramMap.put("Email", email);
            } else {
                paramMap.put("Phone", phone);
            }
            paramMap.put("Password", password);
            paramMap.put("CheckCode", checkCode);

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberResetPassword(paramJson);
            if (result != null) {
                if (result.isSuccess()) {
                    resetAppStatus();
                }
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Registers by email or phone with check code, password, country code and hardware ID. The
     * service returns a StateResult, which toOperatingResult converts so the front end gets the
     * same shape as the other calls. On success, its data is stored as a logged-in user exactly
     * like a login reply.
     */
    private void runMemberRegister(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String email = jsonHelper.getStringField(jobj, "Email");
            String phone = jsonHelper.getStringField(jobj, "Phone");
            Map<String, Object> paramMap = getBaseParam();
            if (!TextUtils.isEmpty(email)) {
                paramMap.put("Email", email);
            } else {
                paramMap.put("Phone", phone);
            }
            paramMap.put("Hwid", DeviceInfo.getHwidParameter());
            paramMap.put("CheckCode", jsonHelper.getStringField(jobj, "CheckCode"));
            paramMap.put("Password", jsonHelper.getStringField(jobj, "Password"));
            paramMap.put("CountryCode", jsonHelper.getStringField(jobj, "CountryCode"));

            String paramJson = JSON.toJSONString(paramMap);
            StateResult result =
                    CloudServices.getInstance().getAuthSvc2().memberRegister(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result.toOperatingResult()));
                // Runs after the callback, so a failure while storing the user cannot change what
                // the front end was told.
                if (result.isSuccess() && result.data != null) {
                    setResultToProfileForUserLogin((ResUserRegisterResult) result.data);
                }
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Requests a check code for an address given as email or phone rather than a token, passing
     * the captcha ID, the captcha value and the wanted code length as strings. Like registration,
     * it answers with a converted StateResult.
     */
    private void runSendCheckCodeV1(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String email = jsonHelper.getStringField(jobj, "Email");
            String phone = jsonHelper.getStringField(jobj, "Phone");
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("Type", jsonHelper.getStringField(jobj, "Type"));
            paramMap.put("CaptchaId", jsonHelper.getStringField(jobj, "CaptchaId"));
            paramMap.put("CaptchaValue", jsonHelper.getStringField(jobj, "CaptchaValue"));
            paramMap.put("CodeLength", jsonHelper.getStringField(jobj, "CodeLength"));
            // Email wins over Phone here, the reverse of runAssertCheckCode, which prefers Phone.
            if (!TextUtils.isEmpty(email)) {
                paramMap.put("Email", email);
            } else {
                paramMap.put("Phone", phone);
            }

            String paramJson = JSON.toJSONString(paramMap);
            StateResult<BooleanResult> result =
                    CloudServices.getInstance().getAuthSvc2().sendCheckCodeV1(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result.toOperatingResult()));
                return;
            }
        }

        retResult(callbackContext, 20001, true);
    }


    /**
     * Requests an ID token for the stored user token and returns the reply as-is; nothing local
     * changes.
     */
    private void runCreateIdToken(final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<Object> result = CloudServices.getInstance().getAuthSvc2().createIdToken(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * Queries the devices bound to the user, passing SerialNo when the front end gives one. Only a
     * successful query with an empty SerialNo rewrites local device state through
     * syncDeviceResult; with a SerialNo, the reply is only reported back.
     */
    private void runQueryUserBindDevice(final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, "call method  queryUserBindDevice.");
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JSONObject jobj = null;
            if (null != args && !args.isNull(0) && args.length() > 0) {
                try {
                    jobj = args.getJSONObject(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String serialNo = "";
            if (null != jobj && !TextUtils.isEmpty("SerialNo")) {
                try {
                    if (!jobj.isNull("SerialNo")) {
                        serialNo = jobj.getString("SerialNo");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();

            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("UserToken", UserToken);
            paramMap.put("SerialNo", serialNo);

            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult result = CloudServices.getInstance().getAuthSvc2().queryUserBindDevice(paramJson);
            if (result != null) {
                // 如果返回成功，并且传递的参数serialNo是空的，同步云端返回的设备.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(serialNo)) {
                        // The payload is cast to ResDeviceResult only on this path. A null payload
                        // reaches syncDeviceResult, which treats it like an empty list and clears
                        // the stored serial.
                        ResDeviceResult resDeviceResult = (ResDeviceResult) result.Result;
                        syncDeviceResult(resDeviceResult);
                    }
                } else {
                    Log.d(TAG, "queryUserBindDevice: " + "ErrorCode-->" + result.ErrorCode);
                }

                // The reply is sent after syncing, so local device state already matches it when
                // the front end reacts.
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * 从会话信息中同步vci序列号,如果没有绑定设备,则传递一个空的device给前端
     *
     * @param resDeviceResult 设备结果
     */
    private void syncDeviceResult(ResDeviceResult resDeviceResult) {
        // A missing reply or an empty list clears the stored serial number, device ID and profile
        // serial number, and returns without going online or touching the session device array.
        if (resDeviceResult == null || ArrayUtil.isNullOrEmpty(resDeviceResult.DeviceList)) {
            DeviceInfo.setSerialNo(getActivity(), "");
            DeviceInfo.setDeviceID(getActivity(), "");
            getPlugin().setProfileSerialNo("");
            return;
        }

        String serialNo = DeviceInfo.getSerialNo(getActivity());
        // isOnline becomes false only when the stored serial is still in the list. For example,
        // stored A2 with list [A1, A2] keeps A2 and its ClientID and stays offline. Stored A9, or
        // nothing stored, selects A1, the first entry, and goes online at the end.
        boolean isOnline = true;
        if (!TextUtils.isEmpty(serialNo)) {
            // Same equality test as isSerialNoMatch; findAny returns a single entry if a serial
            // appears more than once.
            Optional<ResDeviceItemResult> optional =
                    resDeviceResult.DeviceList.stream().filter(item -> item.SerialNo.equals(serialNo)).findAny();
            if (optional.isPresent()) {
                isOnline = false;
                DeviceInfo.setSerialNo(getActivity(), serialNo);
                DeviceInfo.setDeviceID(getActivity(), optional.get().ClientID);
            } else {
                // The stored serial is no longer bound, so this falls back to the first entry and
                // leaves isOnline true.
                DeviceInfo.setSerialNo(getActivity(), resDeviceResult.DeviceList.get(0).SerialNo);
                DeviceInfo.setDeviceID(getActivity(), resDeviceResult.DeviceList.get(0).ClientID);
            }
        } else {
            DeviceInfo.setSerialNo(getActivity(), resDeviceResult.DeviceList.get(0).SerialNo);
            DeviceInfo.setDeviceID(getActivity(), resDeviceResult.DeviceList.get(0).ClientID);
        }

        // Copies each cloud entry's serial, client ID, activation timestamp and service set into a
        // VciDevice. List order is kept, so index 0 stays the default pick used above.
        VciDevice[] vciDeviceArr = new VciDevice[resDeviceResult.DeviceList.size()];
        for (int i = 0; i < resDeviceResult.DeviceList.size(); i++) {
            vciDeviceArr[i] = new VciDevice();
            vciDeviceArr[i].setSerialNo(resDeviceResult.DeviceList.get(i).SerialNo);
            vciDeviceArr[i].setClientID(resDeviceResult.DeviceList.get(i).ClientID);
            vciDeviceArr[i].setActiveTimestamp(resDeviceResult.DeviceList.get(i).ActiveTimestamp);
            vciDeviceArr[i].setServiceSet(resDeviceResult.DeviceList.get(i).ServiceSet);
        }

        Log.e(TAG, "BluetoothExecutor start sync DeviceResult.............." + resDeviceResult.DeviceList.size());
        // The same array goes into the session state and the user profile, and appInfo.save
        // persists it before the selected serial is applied through setProfileSerialNo.
        BaseApplicationPlugin.draroNexContext.settings.state.devices = vciDeviceArr;
        BaseApplicationPlugin.draroNexContext.getUserProfile().setVciSerialNos(vciDeviceArr);
        BaseApplicationPlugin.draroNexContext.settings.state.appInfo.save();
        //初始化当前选中的设备的信息
        super.setProfileSerialNo(DeviceInfo.getSerialNo(getActivity()),
                resDeviceResult.DeviceList);
        //如果同步会话信息的时候，未绑定直接上线，连接connect
        if (isOnline) {
            // Runs only when the stored serial was empty or not found. It loads the online profile
            // first, then asks the login manager to log in.
            getPlugin().loadOnlineProfile();
            BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
        }
    }


    /**
     * Turns a login or registration reply into a User with login status 1 and stores it as a token
     * login. That sets the token and requests an online login only if a serial number is already
     * stored.
     */
    private void setResultToProfileForUserLogin(ResUserRegisterResult resUserRegister) {
        User user = new User();
        user.setUserToken(resUserRegister.UserToken);
        user.setMemberNo(resUserRegister.MemberNo);
        user.setAvatarUrl(resUserRegister.AvatarUrl);
        user.setEmail(resUserRegister.Email);
        user.setPhone(resUserRegister.Phone);
        user.setNickName(resUserRegister.NickName);
        user.setTimestamp(resUserRegister.Timestamp);
        user.setLoginStatus(1);
        uptUserProfile(user, true);
        SessionState sessionState = BaseApplicationPlugin.draroNexContext.settings.state;
        sessionState.user = user;
        // The session state takes the same User and drops its device array, so devices from before
        // this login are not kept. A later bound-device query with empty SerialNo fills the array
        // again.
        sessionState.devices = null;
        Log.d(TAG, "set userProfile data success");
    }

    /**
     * The one place that writes the current user. A non-null user goes into the profile and the
     * login manager; with istokenLogin, it also sets the token and, when DeviceInfo holds a
     * serial, requests an online login. Null clears the session and the token.
     */
    private void uptUserProfile(User user, boolean istokenLogin) {
        if (user != null) {
            BaseApplicationPlugin.draroNexContext.settings.state.appInfo.getUserProfile().setUser(user);
            //更新登录信息，返回的部分信息进行保存
            BaseApplicationPlugin.draroNexContext.loginManager.saveUser(user);
            if (istokenLogin) {
                //登录部分的数据同步数据到sessionManager中.
                BaseApplicationPlugin.draroNexContext.loginManager.setUserToken2(user.getUserToken());
                //未绑定设备的时候，安全登录的情况下，不调用上线接口
                if (!TextUtils.isEmpty(DeviceInfo.getSerialNo(AppContext.getContext()))) {
                    BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                }
            }
        } else {
            //清空当前用户的登录信息
            BaseApplicationPlugin.draroNexContext.loginManager.clearSession();
            //设置UserToken =null;
            BaseApplicationPlugin.draroNexContext.loginManager.setUserToken2(null);
        }
        // Saved on both branches, so the stored appInfo matches the in-memory profile after either
        // a set or a clear.
        BaseApplicationPlugin.draroNexContext.settings.state.appInfo.save();
    }

    /**
     * Queues the subscription query on the thread pool like the public entry methods.
     */
    private void memberQueryDeviceSubs(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberQueryDeviceSubs(args, callbackContext));
    }

    /**
     * Lists a device's subscriptions page by page. PageIndex and PageSize are read as ints, while
     * SerialNo and the token stay strings.
     */
    private void runMemberQueryDeviceSubs(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jObj = jsonHelper.getFirstObject(args);
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("SerialNo", jsonHelper.getStringField(jObj, "SerialNo"));
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("PageIndex", jsonHelper.getIntField(jObj, "PageIndex"));
            paramMap.put("PageSize", jsonHelper.getIntField(jObj, "PageSize"));
            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<ResQueryDeviceSubsResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberQueryDeviceSubs(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    private void memberQueryDeviceSubDetail(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runMemberQueryDeviceSubDetail(callbackContext, args));
    }

    /**
     * Looks up a card's details under the session ID the login manager maps to the given SerialNo.
     * This is the only call here that also checks loginManager for null before use.
     */
    private void runMemberQueryDeviceSubDetail(CallbackContext callbackContext, JSONArray args) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized() && BaseApplicationPlugin.draroNexContext.loginManager != null) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String serialNo = jsonHelper.getStringField(jobj, "SerialNo");
            String sessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionIdBySerial(serialNo);
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("SessionID", sessionID);
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("CardId", jsonHelper.getStringField(jobj, "CardId"));
            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<ResPreActivateCardResult> result =
                    CloudServices.getInstance().getAuthSvc2().memberQueryDeviceSubDetail(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
            }
            return;
        }
        retResult(callbackContext, 20001, true);
    }

    private void preActivateCard(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runPreActivateCard(args, callbackContext));
    }

    /**
     * Sends the card password and device type under the session ID mapped to the given serial.
     * runActivateCard builds exactly the same request and differs only in the service method it
     * calls.
     */
    private void runPreActivateCard(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String serialNo = jsonHelper.getStringField(jobj, "SerialNo");
            String sessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionIdBySerial(serialNo);
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("SessionID", sessionID);
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("CardPassword", jsonHelper.getStringField(jobj, "CardPassword"));
            paramMap.put("DeviceType", jsonHelper.getStringField(jobj, "DeviceType"));
            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<ResPreActivateCardResult> result =
                    CloudServices.getInstance().getAuthSvc2().preActivateCard(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    private void activateCard(final CallbackContext callbackContext, final JSONArray args) {
        submitInThreadPool(() -> runActivateCard(args, callbackContext));
    }

    /**
     * Activates the card with the same fields as runPreActivateCard, so a change to one field list
     * affects requests both ways only if made in both methods.
     */
    private void runActivateCard(final JSONArray args, final CallbackContext callbackContext) {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            JSONObject jobj = jsonHelper.getFirstObject(args);
            String serialNo = jsonHelper.getStringField(jobj, "SerialNo");
            String sessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionIdBySerial(serialNo);
            Map<String, Object> paramMap = getBaseParam();
            paramMap.put("SessionID", sessionID);
            paramMap.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
            paramMap.put("CardPassword", jsonHelper.getStringField(jobj, "CardPassword"));
            paramMap.put("DeviceType", jsonHelper.getStringField(jobj, "DeviceType"));
            String paramJson = JSON.toJSONString(paramMap);
            OperatingResult<ResPreActivateCardResult> result =
                    CloudServices.getInstance().getAuthSvc2().activateCard(paramJson);
            if (result != null) {
                retResult(callbackContext, JSON.toJSONString(result));
                return;
            }
        }
        retResult(callbackContext, 20001, true);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void addUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberRegister(args, callback); }
    /**
     * Deletes the account on the caller's thread, so a success also runs resetAppStatus there.
     */
    public static void removeUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runDeleteSelfAccount(args, callback); }
    public static void updateUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberModifyNickName(args, callback); }
    public static void queryUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runQueryUserBindDevice(args, callback); }
    /**
     * Takes the callback before args, matching runMemberQueryDeviceSubDetail, unlike the
     * args-first order of the other entry points.
     */
    public static void selectUser(UserManagerExecutor executor, CallbackContext callback, JSONArray args) { executor.runMemberQueryDeviceSubDetail(callback, args); }
    /**
     * Performs the full login, including storing the returned user and any online login request.
     */
    public static void loadUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberLogin(args, callback); }
    /**
     * Runs the avatar update, including the StringCodec conversion and the profile write on
     * success.
     */
    public static void saveUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberModifyAvatarUrl(args, callback); }
    /**
     * Runs the paged subscription query; this is the only path in this class to
     * runMemberQueryDeviceSubs besides its private wrapper.
     */
    public static void syncUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberQueryDeviceSubs(args, callback); }
    public static void checkUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runAssertCheckCode(args, callback); }
    public static void fetchUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runGetCaptchaInfo(args, callback); }
    public static void switchUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runGetEnableCaptcha(args, callback); }
    public static void importUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runPreActivateCard(args, callback); }
    public static void exportUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runActivateCard(args, callback); }
    public static void renameUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberSendCheckCode(args, callback); }
    public static void verifyUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runSendCheckCodeV1(args, callback); }
    public static void resetUser(UserManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runMemberResetPassword(args, callback); }
    /**
     * Requests an ID token from the service; it does not read the local user.
     */
    public static void queryCurrentUser(UserManagerExecutor executor, CallbackContext callback) { executor.runCreateIdToken(callback); }
    /**
     * Performs a server logout and, on success, the local reset.
     */
    public static void clearCurrentUser(UserManagerExecutor executor, CallbackContext callback) { executor.runMemberLogout(callback); }
    /**
     * Same test as the filter in syncDeviceResult. The item's serial is the receiver, so a null
     * serialNo argument yields false.
     */
    public static boolean isSerialNoMatch(String serialNo, ResDeviceItemResult item) { return item.SerialNo.equals(serialNo); }
}
