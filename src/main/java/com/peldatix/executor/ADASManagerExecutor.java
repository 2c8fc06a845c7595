/*
 * Handles two ADAS actions: activation sends the requested part serial and activation code,
 * together with the session, culture and device serial, to the cloud auth service, saves an
 * AdasProfile locally when the service reports ErrorCode 0, and announces the outcome as the
 * global event EVENT_ADAS_ACTIVATE. The status lookup reads the stored profile and emits it as
 * EVENT_GET_ADAS_STATUS. Both public methods run their work on Cordova's thread pool through
 * submitInThreadPool, so the callback itself only gets the no-result reply and the real answer
 * arrives as a global event.
 */
package com.peldatix.executor;

import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ActivateAdasParameter;
import com.draronex.dcloud.result.ActivateAdasResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.settings.model.AdasProfile;
import com.draronex.settings.model.UserProfile;

import java.util.Objects;

import app.media.JsonHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADASManagerExecutor extends ActionExecutor {
    public ADASManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void activateAdas(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> runActivateAdas(args));
    }

    public void getAdasActivationStatus(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> runGetAdasActivationStatus());
    }

    private void runActivateAdas(JSONArray args) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject json = helper.getFirstObject(args);
        ActivateAdasParameter param = new ActivateAdasParameter();
        UserProfile userProfile = BaseApplicationPlugin.draroNexContext.getUserProfile();
        param.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
        param.CultureInfo = userProfile.getCulture();
        // The part serial and code come from the "adasSerialNo" and "activateCode" fields of the
        // first JSON object in args.
        param.PartSerialNo = helper.getStringField(json, "adasSerialNo");
        param.ActivateCode = helper.getStringField(json, "activateCode");
        param.PadSerialNo = userProfile.getSerialNo();
        // Throws before the cloud call when no local loader exists, so no activation is requested
        // without somewhere to save the result.
        Objects.requireNonNull(BaseApplicationPlugin.draroNexContext.localPackageLoader);
        OperatingResult<ActivateAdasResult> result = CloudServices.getInstance().getAuthSvc().activateAdas(param);
        // A null response becomes ErrorCode 10001, so listeners still receive an event.
        if (result == null) {
            result = new OperatingResult<>();
            result.ErrorCode = 10001;
        } else if (result.ErrorCode == 0) {
            AdasProfile adas = new AdasProfile();
            adas.setActivate(true);
            adas.setActivateCode(param.ActivateCode);
            adas.setSerialNo(param.PartSerialNo);
            adas.setDeviceSerialNo(param.PadSerialNo);
            // BindDateTime is copied only when the result carries a payload; otherwise the
            // profile's datetime is left unset.
            if (result.Result != null) {
                adas.setDatetime(result.Result.BindDateTime);
            }
            BaseApplicationPlugin.draroNexContext.localPackageLoader.saveProfile(adas);
        }
        // Emitted for every outcome; a nonzero error code from the service is passed through
        // unchanged.
        retGlobalResult("EVENT_ADAS_ACTIVATE", result);
    }

    private void runGetAdasActivationStatus() {
        // When the model profile is missing or does not support ADAS, no event is sent at all, and
        // the caller sees nothing beyond the no-result reply.
        if (BaseApplicationPlugin.draroNexContext.settings.state.appInfo.getModelProfile() != null) {
            if (BaseApplicationPlugin.draroNexContext.settings.state.appInfo.getModelProfile().isSuptAdasFunction()) {
                AdasProfile result = BaseApplicationPlugin.draroNexContext.localPackageLoader.getProfile();
                retGlobalResult("EVENT_GET_ADAS_STATUS", result);
            }
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void runGetAdasActivationStatus(ADASManagerExecutor executor) { executor.runGetAdasActivationStatus(); }
    public static void runActivateAdas(ADASManagerExecutor executor, JSONArray args) { executor.runActivateAdas(args); }
}
