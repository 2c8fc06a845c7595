/*
 * Bridges JavaScript calls from a Cordova page to the diagnosis runner held in the static
 * BaseApplicationPlugin.draroNexContext. The public methods that take a CallbackContext and a
 * JSONArray submit a task to the inherited thread pool, tagged with a numeric code. The static
 * methods ending in 2 expose the private actions, and some of them need an instance passed in.
 * Each action reads positional or keyed values from the JSON arguments and forwards them to the
 * runner. Results go back either through the callback (retResult) or as a named global result
 * (retGlobalResult).
 */
package com.peldatix.executor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.activity.PdfViewActivity;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.EndMessage;
import com.draronex.diagnostic.framework.AppUtils;

import app.context.DiagnosticRunner;
import app.context.ProductManualHelper;
import app.context.DraroNexContext;
import app.dispatch.DispatchTask;
import app.archive.FileUtils;
import app.media.JsonHelper;
import diag.log.DiagLog;
import camera.util.DiagnosisPaths;
import app.storage.PdfDirs;
import app.voltage.VoltageMonitor;
import tasks.DiagnosticTasks;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses inherited helpers from ActionExecutor: submitInThreadPool, retResult, retGlobalResult,
 * getCordova, getActivity and getPlugin.
 */
public class DiagnosticFunctionExecutor extends ActionExecutor {

    /**
     * Sends the key value 65532 with no int parameters. endDiagnosisAction sends the same key, and
     * diagnosticBackExAction uses it as its sub key.
     */
    private static void diagnosticBackAction() {
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputInts(65532, null);
    }

    /**
     * Reads the first element as an int code. Both 0x6C (108) and 0x6B (107) are sent as 0x24
     * (36), and any other value is passed through unchanged, always with sub key 65532. For
     * example, w=5 sends (5, 65532). A missing or non-int first element is printed and nothing is
     * sent.
     */
    private static void diagnosticBackExAction(JSONArray arg) {
        try {
            int w = arg.getInt(0);
            if (w == 0x6C || w == 0x6B) {
                BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputWithSubInts(0x24, 65532, null);
            } else {
                BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputWithSubInts(w, 65532, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the first element to be an object shaped like {"key": int, "params": [strings]}.
     * When params is empty, the method returns without sending anything to the runner.
     */
    private static void diagnosticInputAction(JSONArray args) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(args);
        String[] text = helper.getStringArray(data, "params");
        if (text.length == 0) {
            return;
        }
        int key = helper.getIntField(data, "key");
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInput(key, text);
    }

    /**
     * Unlike diagnosticInputAction, this sends even when params is empty. It adds the "pt" value
     * as a separate leading argument and logs all three values first.
     */
    private static void diagnosticInputExAction(JSONArray arg) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(arg);
        int ptType = helper.getIntField(data, "pt");
        int key = helper.getIntField(data, "key");
        String[] inputText = helper.getStringArray(data, "params");
        DiagLog.dd("UserInputEx=>PtType: %d", ptType);
        DiagLog.dd("UserInputEx=>Key: %d", key);
        // fastjson's JSON.toJSON turns the string array into a JSON array, so the log shows
        // readable values instead of an array reference.
        DiagLog.dd("UserInputEx=>Params: %s", JSON.toJSON(inputText));
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputWithSub(ptType, key, inputText);
    }

    /**
     * Forwards the object's "key" and its int array "params" to the runner unchanged.
     */
    private static void diagnosticSelectAction(JSONArray arg) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(arg);
        int key = helper.getIntField(data, "key");
        int[] p = helper.getIntArray(data, "params");
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputInts(key, p);
    }

    /**
     * Same as diagnosticSelectAction, but also passes the object's "pt" value as the leading
     * argument of the runner's sub-input call.
     */
    private static void diagnosticSelectExAction(JSONArray arg) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(arg);
        int ptType = helper.getIntField(data, "pt");
        int key = helper.getIntField(data, "key");
        int[] p = helper.getIntArray(data, "params");
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputWithSubInts(ptType, key, p);
    }

    /**
     * List selections read their ints from "items", not "params". Only key and items reach the
     * runner.
     */
    private static void diagnosticSelectListAction(JSONArray arg) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(arg);
        int key = helper.getIntField(data, "key");
        int selectedCount = helper.getIntField(data, "selectedCount");
        int[] p = helper.getIntArray(data, "items");
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputInts(key, p);
    }

    /**
     * List variant of diagnosticSelectExAction: sends pt, key and the "items" array.
     */
    private static void diagnosticSelectListExAction(JSONArray arg) {
        JsonHelper helper = JsonHelper.Holder.INSTANCE;
        JSONObject data = helper.getFirstObjectSafe(arg);
        int ptType = helper.getIntField(data, "pt");
        int key = helper.getIntField(data, "key");
        int selectedCount = helper.getIntField(data, "selectedCount");
        int[] p = helper.getIntArray(data, "items");
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInputWithSubInts(ptType, key, p);
    }

    private static void runDiagnosticPackageAction(JSONArray arg) {
        String value = "";
        // isNull is checked before length, and org.json's isNull is true for an index out of
        // range, so an empty array leaves value as "". preRunCheck is still called in that case.
        if (arg != null && !arg.isNull(0) && arg.length() > 0) {
            try {
                value = arg.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.preRunCheck(value);
    }

    /**
     * Positional arguments: [appId, packageName, numeric string, text, signature]. If index 2 does
     * not parse as an int, the NumberFormatException is caught below and no package is run.
     */
    private static void runDiagnosticPackageTPAction(JSONArray arg) {
        try {
            JsonHelper uti = JsonHelper.Holder.INSTANCE;
            String appId = uti.getStringAt(arg, 0);
            String packageName = uti.getStringAt(arg, 1);
            String guid = uti.getStringAt(arg, 2);
            int verCode = Integer.parseInt(guid);
            String text = uti.getStringAt(arg, 3);
            String signature = uti.getStringAt(arg, 4);
            ArrayList paramsList = new ArrayList();
            // others is built from a list that was just created, so it is a zero-length array.
            String[] others = new String[paramsList.size()];
            paramsList.toArray(others);
            paramsList.clear();
            // The whole argument array, serialized with toString, is passed as the runner's fourth
            // argument alongside the individual fields.
            BaseApplicationPlugin.draroNexContext.diagnosisRunner.runDavmPackage(appId, packageName, text, arg.toString(), signature, others);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void forceStopAction() {
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.clearSelfTestPackage();
    }

    /**
     * Only sends the command, with no payload. Nothing is returned from here, so any path reply
     * must come back through another channel.
     */
    private static void getDiagPathAction() {
        DiagnosticRunner runner = BaseApplicationPlugin.draroNexContext.diagnosisRunner;
        runner.runnerContext.dummyService.sendCommand("GET_DIAGNOSTIC_PATH", null);
    }

    /**
     * The runner's finished flag is set before key 65532 is sent. The caller always receives "1",
     * whatever the runner does with the input.
     */
    private void endDiagnosisAction(CallbackContext callbackContext) {
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.finished = true;
        BaseApplicationPlugin.draroNexContext.diagnosisRunner.sendUserInput(65532, null);
        retResult(callbackContext, "1");
    }

    /**
     * The voltage is published under the global name "VEHICLE_VOLTAGE" rather than through a
     * callback, so listeners receive it without a per-call context.
     */
    private void getVoltageAction() {
        VoltageMonitor.VoltageInfo VoltageInfo = BaseApplicationPlugin.draroNexContext.diagnosisRunner.readVoltageInfo();
        retGlobalResult("VEHICLE_VOLTAGE", VoltageInfo);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP means an existing PdfViewActivity at the top of the stack
     * receives the new intent instead of a second copy being stacked. The path goes in the "uri"
     * extra, and the method always returns true.
     */
    private boolean locationToPdf(String url) {
        Intent pri = new Intent(getCordova().getActivity(), PdfViewActivity.class);
        pri.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("uri", url);
        pri.putExtras(bundle);
        getCordova().getActivity().startActivity(pri);
        return true;
    }

    /**
     * Arguments are [url, mime]. Either one becomes "" when missing or null, and an empty url
     * returns "0" without opening anything.
     */
    private void openUrlAction(JSONArray arg, CallbackContext callbackContext) {
        String url = "";
        if (arg != null && !arg.isNull(0) && arg.length() > 0) {
            try {
                url = arg.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String mime = "";
        if (arg != null && !arg.isNull(1) && 1 < arg.length()) {
            try {
                mime = arg.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean bSuccess = false;
        if (!TextUtils.isEmpty(url)) {
            // The extension test ignores case, so a path ending in ".PDF" also qualifies. This
            // test only decides copying; the viewer is chosen by mime further down.
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                if (url.startsWith("file://")) {
                    url = url.replace("file://", "");
                }
                // PDFs outside the app's own directory are copied in under a timestamped name
                if (!url.startsWith(DiagnosisPaths.getRootPath())) {
                    String newFile = null;
                    // An empty directory result skips the copy and keeps the original path.
                    String zipDir = FileUtils.createDir(PdfDirs.getPdfDir(getActivity()));

                    if (!TextUtils.isEmpty(zipDir)) {
                        SimpleDateFormat simpleDateFormat;
                        Date date = new Date();
                        // The name is the current time as 12 digits with second resolution,
                        // followed by ".pdf".
                        simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
                        String nStr = simpleDateFormat.format(date);
                        newFile = androidx.activity.b_2.o(zipDir, "/", nStr + ".pdf");
                    }
                    if (!TextUtils.isEmpty(newFile)) {
                        FileUtils.copyFile(url, newFile);

                        // url switches to the copy only if the copied file exists afterwards.
                        // Otherwise the original path is opened.
                        if (new File(newFile).exists()) {
                            url = newFile;
                        }
                    }
                }
            }
            // Only a mime of exactly "application/pdf" uses the in-app viewer. Any other value,
            // including "" for a .pdf url, goes to AppUtils.openUri.
            if (!TextUtils.equals(mime, "application/pdf")) {
                bSuccess = AppUtils.openUri(url, mime, getActivity());
            } else {
                bSuccess = locationToPdf(url);
            }
        }

        retResult(callbackContext, bSuccess ? "1" : "0");
    }

    /**
     * Shorthand for running without a child id: subChildId is null and subVersion is 0.
     */
    private void runDiagnosticPackageExImpl(CallbackContext callbackContext, String packageId, String addPackageId, int nAddVersion, String[] paramsNew) {
        runDiagnosticPackageExImpl(callbackContext, packageId, addPackageId, nAddVersion, null, 0, paramsNew);
    }

    /**
     * Virtual ids are handled without the runner. Otherwise runPackage receives "" and null when
     * subAppId is empty, the child id when both ids are set, and null as child when only subAppId
     * is set. For example, ("P", "S", 2, "C", 0) runs ("P", "S", 2, "C", 0, params).
     */
    private void runDiagnosticPackageExImpl(CallbackContext callbackContext, String packageId, String subAppId, int subAppVersion, String subChildId, int subVersion, String[] paramsNew) {
        try {
            // virtual packages are not run by the diagnosis runner but opened in the app or a companion app
            boolean isVirtual = false;
            if (!TextUtils.isEmpty(packageId)) {
                switch (packageId) {
                    case "LXH_VIR_SCREENRECORDER":
                    case "LXH_VIR_OBDPREVIEW":
                    case "LXH_VIR_PRODUCT_MANUAL":
                        isVirtual = true;
                        break;
                }
            }
            if (isVirtual) {
                // A synthetic end message (code 14, errorCode 0, reportId -1) is delivered to the
                // plugin as if the runner had sent it. This happens before the open attempt,
                // whether or not that attempt succeeds.
                EndMessage endMsg = new EndMessage();
                endMsg.errorCode = 0;
                endMsg.errorText = "R.text.DIAGNOSEEND";
                endMsg.reportId = -1;
                DiagnosticMessage msg = new DiagnosticMessage();
                msg.setAppId(packageId);
                msg.setBody(JSON.toJSONString(endMsg));
                msg.setCode(14);
                getPlugin().onDiagnosticMessageArrived(msg);
                String manualFilePath;
                JSONArray cc;
                // If the open succeeds, OBD preview posts message 3 to the main-thread handler
                // after 500 ms. The product manual is opened through openUrl with [path, ""],
                // which reuses this callback, so the caller gets openUrl's "1" or "0". The screen
                // recorder needs no further step.
                if (ProductManualHelper.openVirtualPackage(BaseApplicationPlugin.draroNexContext, packageId)) {
                    if (packageId.equals("LXH_VIR_OBDPREVIEW")) {
                        Message m = getActivity().getMainThreadHandler().obtainMessage(3);
                        getActivity().getMainThreadHandler().sendMessageDelayed(m, 500);

                    } else if (packageId.equals("LXH_VIR_PRODUCT_MANUAL")) {
                        manualFilePath = ProductManualHelper.buildManualFilePath(BaseApplicationPlugin.draroNexContext, ProductManualHelper.getProductManualUrl(BaseApplicationPlugin.draroNexContext));
                        cc = new JSONArray();
                        cc.put(manualFilePath);
                        cc.put("");
                        openUrl(callbackContext, cc);
                    }
                    return;
                }
                // the companion app is missing: report where it can be obtained
                String renneMexUrl = null;
                // The ExternalApp carries the virtual id, the Android package name to look for and
                // the download url. It is published under "EXT_APP_MISSED" and no callback result
                // is sent.
                JavascriptEvent.ExternalApp externalApp = new JavascriptEvent.ExternalApp();

                String localPackageName = null;
                externalApp.appId = packageId;

                if (!TextUtils.isEmpty(packageId)) {
                    switch (packageId) {
                        case "LXH_VIR_PRODUCT_MANUAL":
                            localPackageName = "com.peldatix.product.manual";
                            break;
                        case "LXH_VIR_OBDPREVIEW":
                            localPackageName = "com.ralmezo.padpreview";
                            break;
                        case "LXH_VIR_SCREENRECORDER":
                            localPackageName = "com.communication.endoscope";
                            break;
                    }

                }
                externalApp.packageName = localPackageName;

                DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
                if (!TextUtils.isEmpty(packageId)) {
                    // The tag maps each virtual id to one url lookup: 2 is the manual url, 1 and 0
                    // are virtual package urls looked up by fixed keys.
                    int tag = -1;
                    switch (packageId) {
                        case "LXH_VIR_PRODUCT_MANUAL":
                            tag = 2;
                            break;
                        case "LXH_VIR_OBDPREVIEW":
                            tag = 1;
                            break;
                        case "LXH_VIR_SCREENRECORDER":
                            tag = 0;
                            break;
                    }
                    switch (tag) {
                        case 2:
                            renneMexUrl = ProductManualHelper.getProductManualUrl(draroNexContext);
                            break;
                        case 1:
                            renneMexUrl = ProductManualHelper.getVirtualPackageUrl(draroNexContext, "PADOBDPRE_APP_AND");
                            break;
                        case 0:
                            renneMexUrl = ProductManualHelper.getVirtualPackageUrl(draroNexContext, "diagnosisEndoscope_APP_AND");
                            break;
                    }
                }
                externalApp.url = renneMexUrl;
                retGlobalResult("EXT_APP_MISSED", externalApp);
                return;
            }
            if (TextUtils.isEmpty(subAppId)) {
                BaseApplicationPlugin.draroNexContext.diagnosisRunner.runPackage(packageId, "", subAppVersion, null, subVersion, paramsNew);
            } else if (!TextUtils.isEmpty(subChildId)) {
                BaseApplicationPlugin.draroNexContext.diagnosisRunner.runPackage(packageId, subAppId, subAppVersion, subChildId, subVersion, paramsNew);
            } else {
                BaseApplicationPlugin.draroNexContext.diagnosisRunner.runPackage(packageId, subAppId, subAppVersion, null, subVersion, paramsNew);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments are [packageId, version, params...]. For example, ["PKG", "3", "a", "b"] runs
     * ("PKG", "", 3, null, 0, ["a", "b"]). A missing or non-numeric version throws at parseInt, is
     * caught by the outer catch, and nothing runs.
     */
    private void runDiagnosticPackageExAction(JSONArray arg, CallbackContext callbackContext) {
        try {
            String packageId = "";
            String addPackageId = "";
            if (arg != null && !arg.isNull(0) && arg.length() > 0) {
                try {
                    packageId = arg.getString(0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (arg != null && !arg.isNull(1) && 1 < arg.length()) {
                try {
                    addPackageId = arg.getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int nAddVersion = Integer.parseInt(addPackageId);

            ArrayList paramsList = new ArrayList();
            // Every element from index 2 onward is an extra string parameter for the package.
            for (int i = 2; i < arg.length(); i++) {
                String param = arg.getString(i);
                paramsList.add(param);
            }
            String[] paramsNew = new String[paramsList.size()];
            paramsList.toArray(paramsNew);
            paramsList.clear();

            runDiagnosticPackageExImpl(callbackContext, packageId, null, nAddVersion, paramsNew);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments are [linkId, subAppId, version, childId, params...]. ["L", "S", "2", "C", "p"]
     * runs ("L", "S", 2, "C", 0, ["p"]). Only JSONException is caught, so a non-numeric version
     * throws NumberFormatException out of this method.
     */
    public void runDiagnosticLinkPackageE2(CallbackContext callbackContext, JSONArray arg) {
        String linkPackageId = "";
        String subAppId = "";
        String subVersion = "";
        String subChildId = "";
        String[] paramsNew;

        try {
            linkPackageId = arg.getString(0);
            subAppId = arg.getString(1);
            if (!arg.isNull(2) && 2 < arg.length()) {
                try {
                    subVersion = arg.getString(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A missing version leaves subVersion as "", which also fails to parse here.
            int nSubVersion = Integer.parseInt(subVersion);

            subChildId = arg.getString(3);
            ArrayList paramsList = new ArrayList();
            for (int i = 4; i < arg.length(); i++) {
                String param = arg.getString(i);
                paramsList.add(param);
            }


            paramsNew = new String[paramsList.size()];
            paramsList.toArray(paramsNew);
            paramsList.clear();
            runDiagnosticPackageExImpl(callbackContext, linkPackageId, subAppId, nSubVersion, subChildId, 0, paramsNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Arguments are [linkId, subAppId, version, params...] with no child id, so a non-empty
     * subAppId takes the branch that passes null as child. A non-numeric version escapes as
     * NumberFormatException.
     */
    private void runDiagnosticLinkPackageExAction(JSONArray arg, CallbackContext callbackContext) {

        String linkPackageId = "";
        String subAppId = "";
        String subVersion = "";
        String[] paramsNew;
        try {
            linkPackageId = arg.getString(0);
            subAppId = arg.getString(1);
            subVersion = arg.getString(2);
            int nSubVersion = Integer.parseInt(subVersion);
            ArrayList paramsList = new ArrayList();
            for (int i = 3; i < arg.length(); i++) {
                String param = arg.getString(i);
                paramsList.add(param);
            }
            paramsNew = new String[paramsList.size()];
            paramsList.toArray(paramsNew);
            paramsList.clear();
            runDiagnosticPackageExImpl(callbackContext, linkPackageId, subAppId, nSubVersion, paramsNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each static bridge below forwards unchanged to its private action. The ones that take an
     * instance do so because their action uses instance helpers such as retResult, getActivity or
     * getPlugin.
     */
    public static void forceStop2() {
        forceStopAction();
    }

    public static void diagnosticBackEx2(JSONArray arg) {
        diagnosticBackExAction(arg);
    }

    public static void runDiagnosticPackageTP2(JSONArray args) {
        runDiagnosticPackageTPAction(args);
    }

    public static void runDiagnosticPackageEx2(DiagnosticFunctionExecutor instance, JSONArray args, CallbackContext cb) {
        instance.runDiagnosticPackageExAction(args, cb);
    }

    public static void diagnosticInput2(JSONArray args) {
        diagnosticInputAction(args);
    }

    public static void diagnosticSelect2(JSONArray args) {
        diagnosticSelectAction(args);
    }

    public static void openUrl2(DiagnosticFunctionExecutor instance, JSONArray arg, CallbackContext callbackContext) {
        instance.openUrlAction(arg, callbackContext);
    }

    public static void diagnosticBack2() {
        diagnosticBackAction();
    }

    public static void runDiagnosticPackage2(JSONArray args) {
        runDiagnosticPackageAction(args);
    }

    public static void diagnosticInputEx2(JSONArray args) {
        diagnosticInputExAction(args);
    }

    public static void diagnosticSelectListEx2(JSONArray args) {
        diagnosticSelectListExAction(args);
    }

    public static void diagnosticSelectList2(JSONArray args) {
        diagnosticSelectListAction(args);
    }

    public static void runDiagnosticLinkPackageEX2(DiagnosticFunctionExecutor instance, JSONArray args, CallbackContext cb) {
        instance.runDiagnosticLinkPackageExAction(args, cb);
    }

    public static void endDiagnosis2(DiagnosticFunctionExecutor instance, CallbackContext cb) {
        instance.endDiagnosisAction(cb);
    }

    public static void getVoltage2(DiagnosticFunctionExecutor instance) {
        instance.getVoltageAction();
    }

    public static void getDiagPath2() {
        getDiagPathAction();
    }

    public static void diagnosticSelectEx2(JSONArray args) {
        diagnosticSelectExAction(args);
    }

    /**
     * The CordovaInterface is kept by ActionExecutor. getCordova uses it later to start
     * PdfViewActivity.
     */
    public DiagnosticFunctionExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * The DiagnosticDispatchTask codes in this class are 0 through 8, each used once, while
     * DiagnosticFunctionTask uses 0 through 2.
     */
    public void diagnosticSelectListEx(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 5));
    }

    public void diagnosticSelectList(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 1));
    }

    public void runDiagnosticLinkPackageEX(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticFunctionTask(this, args, executor, 2));
    }

    /**
     * The arguments are ignored. The DispatchTask carries this instance and the callback, and it
     * is submitted without the callback as a separate argument.
     */
    public void endDiagnosis(CallbackContext executor, JSONArray args) {
        submitInThreadPool(new DispatchTask(this, executor, 8));
    }

    public void getVoltage(CallbackContext executor, JSONArray jsonarray) {
        submitInThreadPool(executor, new ActionCallTask(this, 1));
    }

    /**
     * Shared task instances from DiagnosticTasks are used here, for forceStop and for
     * diagnosticBack.
     */
    public void getDiagPath(CallbackContext callbackContext, JSONArray jsonArray) {
        submitInThreadPool(callbackContext, DiagnosticTasks.getDiagPathTask);
    }

    public void diagnosticSelectEx(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 3));
    }

    public void diagnosticSelect(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 8));
    }

    public void diagnosticInputEx(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 4));
    }

    public void forceStop(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, DiagnosticTasks.forceStopTask);
    }

    public void diagnosticInput(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 7));
    }

    public void diagnosticBackEx(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 6));
    }

    public void diagnosticBack(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, DiagnosticTasks.diagnosticBackTask);
    }

    public void runDiagnosticPackage(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 0));
    }

    public void runDiagnosticPackageTP(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticDispatchTask(args, 2));
    }

    /**
     * This is also called internally from runDiagnosticPackageExImpl to open the product manual.
     * It is submitted through the one-argument pool call with the callback inside the task.
     */
    public void openUrl(CallbackContext executor, JSONArray args) {
        submitInThreadPool(new DiagnosticFunctionTask(this, args, executor, 0));
    }

    public void runDiagnosticPackageEx(CallbackContext executor, JSONArray args) {
        submitInThreadPool(executor, new DiagnosticFunctionTask(this, args, executor, 1));
    }

    /**
     * Arguments are [packageId, subId, addVersion, subVersion, params...]. ["P", "S", "3", "1"]
     * runs ("P", "S", 3, "S", 1, []), and ["P", "null", "3", "1", "x"] runs ("P", "", 3, null, 1,
     * ["x"]). Virtual ids are still intercepted, and a non-numeric version escapes as
     * NumberFormatException.
     */
    public void runDiagnosticPackageExGateway(CallbackContext callbackContext, JSONArray jsonArray) {
        String packageId = "";
        int nAddVersion;
        String addPackageIdNew = "";
        int nSubVersion;


        try {

            Log.i(TAG, "runDiagnosticPackageExGateway: " + jsonArray);
            packageId = jsonArray.getString(0);
            addPackageIdNew = jsonArray.getString(1);
            nAddVersion = Integer.valueOf(jsonArray.getString(2));
            nSubVersion = Integer.valueOf(jsonArray.getString(3));

            ArrayList paramsList = new ArrayList();
            for (int i = 4; i < jsonArray.length(); i++) {
                String param = jsonArray.getString(i);
                paramsList.add(param);

            }
            String[] paramsNew = new String[paramsList.size()];
            paramsList.toArray(paramsNew);
            paramsList.clear();

            // Both an empty string and the literal text "null" from JavaScript are normalized to
            // "" before being passed as the sub app id and subChildId.
            String subChildId = !TextUtils.isEmpty(addPackageIdNew) && !addPackageIdNew.equals("null") ? addPackageIdNew : "";
            // The same normalized id is passed as both subAppId and subChildId, so a non-empty id
            // selects the branch that passes a child id to the runner.
            runDiagnosticPackageExImpl(callbackContext, packageId, subChildId, nAddVersion, subChildId, nSubVersion, paramsNew);


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


}
