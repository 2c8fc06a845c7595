/*
 * Drives the DAVM diagnostic service through the base client's call method, using the action and
 * API names declared here. run records the package it starts and refuses another until
 * clearPackageInfo resets it. send and stop require that package, so they only work after run.
 * Arguments are comma-joined strings, and the static converter decodes incoming notifications from
 * their delimited text.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.Date;

import app.service.client.ServiceClientBase;

public class DAVMServiceClient
        extends ServiceClientBase<DAVMParameter, DAVMNotification>
        implements IDAVMServiceDriver<DAVMNotification> {
    private static final String TAG = "DAVMServiceClient";
    public static final String DEFAULT_NAME = TAG;
    public static final String SERVICE_ACTION = "draronex.service.action.DAVM";
    public static final String SERVICE_API_RUN = "draronex.davm.run";
    public static final String SERVICE_API_SEND = "draronex.davm.send";
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";
    public static final String SERVICE_API_STOP = "draronex.davm.stop";
    public static final String CTRL_GET_DIAGNOSTIC_PATH = "GET_DIAGNOSTIC_PATH";
    public static final String CTRL_UNLOCK_USED_BY_CDS_ACT = "UNLOCK_USED_BY_CDS_ACT";
    public static final String CTRL_UNLOCK_WITH_SELECTED_KEY = "UNLOCK_WITH_SELECTED_KEY";
    public static final String CTRL_DIAG_QUICK_EXIT = "CTRL_DIAG_QUICK_EXIT";
    public static final String CTRL_START_LOW_LINK_DATA_LOG = "START_LOW_LINK_DATA_LOG";
    public static final String CTRL_STOP_LOW_LINK_DATA_LOG = "STOP_LOW_LINK_DATA_LOG";
    /**
     * Set by run and cleared only by clearPackageInfo; stop leaves it set.
     */
    private DiagnosticPackageInfo runningPackage;

    @Override
    public boolean control(String command, String extra) {
        // The argument is "command,extra", so GET_DIAGNOSTIC_PATH with no extra becomes
        // "GET_DIAGNOSTIC_PATH,".
        if (TextUtils.isEmpty(command))
            return false;
        return call(
                SERVICE_API_CTRL,
                command + "," + (TextUtils.isEmpty(extra) ? "" : extra),
                "");
    }

    public DAVMServiceClient(Context context, IServiceClientNotify cnt) {
        // converter is static, so it is already initialized when the constructor passes it to
        // super.
        super(context, SERVICE_ACTION, cnt, converter);
        setName(DEFAULT_NAME);
    }

    private static final IServiceInvokeNotificationConverter<DAVMNotification> converter = new IServiceInvokeNotificationConverter<DAVMNotification>() {
        @Override
        public DAVMNotification convertFromJSON(String str) {
            // Parses the ';@;' form written by DAVMNotification.toCustomizedString.
            return DAVMNotification.fromCustomizedString(str);
        }
    };

    @Override
    public boolean run(DiagnosticPackageInfo pkg) {
        return run(pkg, "");
    }

    @Override
    public boolean run(DiagnosticPackageInfo pkg, String extra) {
        if (pkg == null)
            return false;
        // Only one package runs at a time; a second run fails until clearPackageInfo is called.
        if (runningPackage != null)
            return false;
        // Set before the call, so it stays set even when call returns false.
        runningPackage = pkg;
        return call(SERVICE_API_RUN, pkg.toJSON(), extra);
    }

    @Override
    public boolean send(DAVMParameter param) {
        return send(param, "");
    }

    @Override
    public boolean send(DAVMParameter param, String extra) {
        if (param == null)
            return false;
        if (runningPackage == null)
            return false;
        // Overwrites any appId and time the caller set with the running package's id and the
        // current time, then sends the toString line.
        param.setAppId(runningPackage.getApplicationId());
        param.setMessageTime(new Date());
        return call(SERVICE_API_SEND, param.toString(), extra);
    }

    @Override
    public boolean send(String param) {
        return send(param, "");
    }

    @Override
    public boolean send(String param, String extra) {
        if (TextUtils.isEmpty(param))
            return false;
        if (runningPackage == null)
            return false;
        // The string is sent as given, without the appId and time stamping applied to
        // DAVMParameter.
        return call(SERVICE_API_SEND, param, extra);
    }

    @Override
    public boolean stop(boolean killProcess) {
        return stop(killProcess, "");
    }

    @Override
    public boolean stop(boolean killProcess, String extra) {
        if (runningPackage == null)
            return false;
        // The argument is the appId plus 1 or 0; with killProcess true it ends in ",1".
        return call(SERVICE_API_STOP, runningPackage.getApplicationId() + "," + (killProcess ? 1 : 0), extra);
    }

    @Override
    public DiagnosticPackageInfo getRunningPackage() {
        return runningPackage;
    }

    public void clearPackageInfo() {
        runningPackage = null;
    }
}
