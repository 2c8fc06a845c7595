/*
 * Handles the plugin's common actions: mail, PDF print, resource download, app launch, cache and
 * page entry. Each public action method either works on the calling thread or wraps the JSON
 * arguments in a task for submitInThreadPool. The task later reaches a private do-method through
 * the matching public static invoke method. Most background results go back as named global events
 * through retGlobalResult; a few answer the CallbackContext directly. Sign-in state, the cloud
 * service singleton and the plugin's download manager are shared with the rest of the program.
 */
package com.peldatix.executor;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import app.archive.FileUtils;
import app.dispatch.DispatchTask;
import app.download2.DownloadManager;
import app.handlers.PdfExportHelper;
import app.media.JsonHelper;
import com.peldatix.JavascriptEvent;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.parameter.SessionParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.StringResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.UtilsSvc;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.model.AppConstant;
import netutils.DataStreamTasks;
import sequential.BackupPaths;
import widget.StringCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Public methods take the Cordova CallbackContext and JSON arguments. The private do-methods run
 * on pool threads and are reached only through the static invoke methods near the end of the
 * class.
 */
@SuppressWarnings("unused")
public class CommonFunctionExecutor extends ActionExecutor {

    /** The Runnables this executor hands to submitInThreadPool. */
    public interface OnCallTask extends Runnable {}

    public CommonFunctionExecutor(CordovaInterface activity) {
        super(activity);
    }

    public void showSystemUpgrade(CallbackContext callbackContext, JSONArray args) {
        // The task is a shared static Runnable from DataStreamTasks, so nothing from args reaches
        // it.
        submitInThreadPool(callbackContext, DataStreamTasks.showSystemUpgradeTask);
    }

    public void sendEmail(CallbackContext callbackContext, JSONArray args) {
        // Code 0 goes to CommonFunctionTask with the raw arguments. Parsing and the network call
        // happen later in doSendEmail on the pool thread.
        OnCallTask sendEmailTask = new CommonFunctionTask(CommonFunctionExecutor.this, args, 0);
        submitInThreadPool(callbackContext, sendEmailTask);
    }

    /**
     * Arguments are subject, recipient list and body at 0 to 2, then any number of attachment
     * paths from index 3. The outcome always goes out as the SEND_MAIL_RESULT event with errorCode
     * 0 on success, 10101 on a failed send or exception, and 20001 when not authorized.
     */
    private void doSendEmail(JSONArray inArgs) {
        JavascriptEvent.SendMailResult sendMailResult = new JavascriptEvent.SendMailResult();
        try {
            String attachmentList = "";
            try {
                // Index 3 is read first only to see whether any attachment is present. A JSON
                // error here leaves the list empty and mail is still sent.
                if (null != inArgs && !inArgs.isNull(3) && 3 < inArgs.length()) {
                    attachmentList = inArgs.getString(3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String[] filePaths = null;
            if (!TextUtils.isEmpty(attachmentList)) {
                if (inArgs.length() >= 4) {
                    // Every argument from index 3 to the end is an attachment. With five
                    // arguments, attachmentCount is 2 and indices 3 and 4 are read, each mapped
                    // through PdfExportHelper.buildOutputPath.
                    int attachmentCount = inArgs.length() - 3;
                    filePaths = new String[attachmentCount];
                    for (int i = 0; i < attachmentCount; i++) {
                        String filePath = inArgs.getString(3 + i);
                        filePaths[i] = PdfExportHelper.buildOutputPath(filePath);
                    }
                }
            }

            JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
            String subject = jsonHelper.getStringAt(inArgs, 0);
            String emails = jsonHelper.getStringAt(inArgs, 1);
            String content = jsonHelper.getStringAt(inArgs, 2);

            if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
                HashMap<String, String> params = new HashMap<>();
                Context applicationContext = AppContext.getContext();
                String productId = DeviceInfo.getApplicationModel(applicationContext);
                String productSN = DeviceInfo.getSerialNo(applicationContext);
                String timeStamp = System.currentTimeMillis() + "";
                // The signature input joins the fixed prefix, the product id twice, the serial and
                // the millisecond timestamp. Its MD5 is upper-cased with a fixed locale so the
                // signature does not change with the device language.
                String viciousStr = "send@" + productId + productId + productSN + timeStamp;
                String sign = FileUtils.getMD5FromString(viciousStr).toUpperCase(Locale.ENGLISH);
                params.put("productId", productId);
                params.put("sno", productSN);
                params.put("model", productId);
                params.put("timestamp", timeStamp);
                params.put("sign", sign);

                params.put("subject", subject);
                params.put("content", content);
                params.put("emails", emails);
                HashMap<String, String> files = null;
                if (null != filePaths && filePaths.length > 0) {
                    files = new HashMap<>();
                    for (String filePath : filePaths) {
                        // one form field a file: the first keeps the name, the next ones are numbered
                        files.put(files.isEmpty() ? "attachments" : "attachments" + files.size(), filePath);
                    }
                }
                // the utilities service is created on first use
                CloudServices cloudServices = CloudServices.getInstance();
                if (cloudServices.utilsSvc == null) {
                    cloudServices.utilsSvc = new UtilsSvc();
                    // A newly created service copies the global test-mode flag, deciding whether a
                    // local service is used.
                    cloudServices.utilsSvc.useLocalService = CloudServices.testMode;
                }
                sendMailResult.state = cloudServices.utilsSvc.sendMail(params, files);
                if (sendMailResult.state) {
                    sendMailResult.errorCode = 0;
                } else {
                    sendMailResult.errorCode = 10101;
                }
            } else {
                sendMailResult.state = false;
                sendMailResult.errorCode = 20001;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendMailResult.state = false;
            sendMailResult.errorCode = 10101;
            sendMailResult.errorText = e.getMessage();
        }

        // Runs after both the success and the catch paths, so the page receives exactly one
        // SEND_MAIL_RESULT per call.
        retGlobalResult("SEND_MAIL_RESULT", sendMailResult);
    }

    public void printPdf(CallbackContext callbackContext, JSONArray args) {
        OnCallTask printTask = new CommonFunctionTask(CommonFunctionExecutor.this, args, 4);
        submitInThreadPool(callbackContext, printTask);
    }

    /**
     * Arguments are output path, page number and an optional image-print flag, which defaults to
     * true when fewer than three arguments are given. The values travel in a Bundle to the
     * main-thread handler as message 0, with reportId fixed at 0.
     */
    private void doPrintPdf(JSONArray args) {
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        String outputPath = jsonHelper.getStringAt(args, 0);
        int pageNum = jsonHelper.getIntAt(args, 1);
        boolean imagePrint = true;
        if (args.length() >= 3) {
            imagePrint = jsonHelper.getBooleanAt2(args);
        }

        Bundle data = new Bundle();
        data.putString("outputPath", outputPath);
        data.putBoolean("imagePrint", imagePrint);
        data.putInt("pageNum", pageNum);
        data.putInt("reportId", 0);

        Message message = getActivity().getMainThreadHandler().obtainMessage(0);
        message.setData(data);
        // Printing is left to the main thread's handler; nothing is returned to the caller here.
        getActivity().getMainThreadHandler().sendMessage(message);
    }

    public void enterMainPage(CallbackContext callbackContext, JSONArray args) {
        // CommonCallTask takes no arguments; code 1 is used for entering the main page and code 0
        // for the maintenance document.
        OnCallTask task = new CommonCallTask(CommonFunctionExecutor.this, 1);
        submitInThreadPool(callbackContext, task);
    }

    public void getTryoutTimes(CallbackContext callbackContext, JSONArray args) {}

    public void getMaintainDoc(CallbackContext callbackContext, JSONArray args) {
        OnCallTask task = new CommonCallTask(CommonFunctionExecutor.this, 0);
        submitInThreadPool(callbackContext, task);
    }

    /**
     * When authorized but not logged in, it only asks for a login and returns without sending any
     * MAINTAIN_DOC_DETAIL event. Otherwise the event always fires, carrying the service's
     * StringResult or an empty StringCodec.
     */
    private void doGetMaintainDoc() {
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            if (!BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
                BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
                return;
            }
            BaseApplicationPlugin plugin = getPlugin();
            SessionParameter sessionParameter = new SessionParameter();
            sessionParameter.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
            sessionParameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();

            StateResult<StringResult> dRst = CloudServices.getInstance().getAuthSvc().getMaintainDocDetail(sessionParameter);

            // The empty StringCodec stays the answer unless the service returned a non-null result
            // with code 0 and non-null data.
            Object article = new StringCodec();
            if (null != dRst) {
                if (dRst.code == 0) {
                    if (null != dRst.data) {
                        StringResult stringResult = dRst.data;
                        article = stringResult;
                    }
                }
            }
            // Goes out through the plugin here, while the unauthorized branch uses this executor's
            // own retGlobalResult.
            plugin.retGlobalResult("MAINTAIN_DOC_DETAIL", article);
        } else {
            StringCodec article = new StringCodec();
            retGlobalResult("MAINTAIN_DOC_DETAIL", article);
        }
    }

    public void getResDownloadInfo(CallbackContext callbackContext, JSONArray args) {
        OnCallTask stateTask = new CommonFunctionTask(CommonFunctionExecutor.this, args, 3);
        submitInThreadPool(callbackContext, stateTask);
    }

    /**
     * The first argument is a model name, empty when missing or unreadable, and is passed as given
     * to the misc service. Without authorization the result is code 10001 with an empty list and a
     * text key in msg. A null or unsuccessful service result is replaced by a bare result with
     * code 20002.
     */
    private void doGetResDownloadInfo(JSONArray inArgs) {
        String model = "";
        try {
            if (null != inArgs && !inArgs.isNull(0) && inArgs.length() > 0) {
                model = inArgs.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StateResult result;
        if (!BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            result = new StateResult<>();
            result.data = new ArrayList<>();
            result.code = 10001;
            result.msg = "R.text.NETWORKLOST";
        } else {
            result = CloudServices.getInstance().getMiscSvc().getResDownloadInfo(model);
            if (null == result || !result.isSuccess()) {
                result = new StateResult<>();
                result.code = 20002;
            }
        }
        retGlobalResult("GET_RES_DOWNLOAD_INFO", result);
    }

    public void download(CallbackContext callbackContext, JSONArray args) {
        OnCallTask stateTask = new CommonFunctionTask(CommonFunctionExecutor.this, args, 1);
        submitInThreadPool(callbackContext, stateTask);
    }

    /**
     * Every argument is taken as a URL, with an empty string in place of a null or unreadable one,
     * so the list length always equals the argument count. An accepted enqueue returns early
     * without an event here. Every failure sends one USER_DOWNLOAD_STATE event marked TASK_END.
     */
    private void doDownload(JSONArray inArgs) {
        int errCode = 0;
        JavascriptEvent.UserDownloadState evt = new JavascriptEvent.UserDownloadState();
        evt.hasError = true;
        try {
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < inArgs.length(); ++i) {
                String url = "";
                try {
                    if (!inArgs.isNull(i) && i < inArgs.length()) {
                        url = inArgs.getString(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                urls.add(url);
            }

            // The list can be empty only when no arguments were passed at all.
            if (urls.size() == 0) {
                errCode = 30101;
                // errCode is set before throwing so the catch block reports the specific code
                // instead of the generic 30103.
                throw new Exception("Illegal parameter, no resource download address");
            }

            String[] urlArray = new String[urls.size()];
            urls.toArray(urlArray);
            urls.clear();

            if (null == getPlugin().getDownloadTaskManager()) {
                // The download manager is created once and stored on the plugin, so later
                // downloads reuse the same instance.
                getPlugin().setDownloadTaskManager(new DownloadManager(getPlugin()));
            }

            DownloadParameter param = new DownloadParameter();
            param.setServiceName("UserDefined");
            param.setShowProgress(true);
            // Files are saved under the app's own external Downloads directory.
            param.setTargetDir(AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    .getAbsolutePath());
            param.setUrls(urlArray);

            boolean success = getPlugin().getDownloadTaskManager().enqueue(param);
            if (success) {
                return;
            } else {
                errCode = 30102;
                throw new Exception("Unable to create download task");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only exceptions not thrown on purpose above leave errCode at 0; those are reported
            // as 30103.
            if (errCode == 0) {
                evt.errorCode = 30103;
            } else {
                evt.errorCode = errCode;
            }
            evt.errorText = e.getMessage();
            // Every progress field is reset to zero or empty so the page sees a finished task with
            // nothing done.
            evt.currentSize = 0;
            evt.failedNum = 0;
            evt.canceled = false;
            evt.canceledNum = 0;
            evt.hasError = true;
            evt.successNum = 0;
            evt.totalSize = 0;
            evt.url = null;
            evt.state = "TASK_END";
        }
        retGlobalResult("USER_DOWNLOAD_STATE", evt);
    }

    public void quitApp(CallbackContext callbackContext, JSONArray args) {
        // Message 3 goes to the main-thread handler 200 ms later, and the callback is never
        // answered.
        Message message = getActivity().
                getMainThreadHandler().
                obtainMessage(3);
        getActivity().getMainThreadHandler().sendMessageDelayed(message, 200);
    }

    public void openApp(CallbackContext callbackContext, JSONArray args) {
        OnCallTask stateTask = new CommonFunctionTask(CommonFunctionExecutor.this, args, 2);
        submitInThreadPool(callbackContext, stateTask);
    }

    /**
     * The first argument is passed to AppUtils.openApp. An empty or unreadable argument makes the
     * call a silent no-op, with no event or callback.
     */
    private void doOpenApp(JSONArray inArgs) {
        String model = "";
        try {
            if (null != inArgs && !inArgs.isNull(0) && inArgs.length() > 0) {
                model = inArgs.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(model)) {
            AppUtils.openApp(model, getApp());
        }
    }

    public void finishApp(CallbackContext callbackContext, JSONArray args) {
        // The callback is answered before exitApp so the page gets its reply while the app is
        // still running.
        retNoResult(callbackContext);
        getActivity().exitApp();
    }

    public void initJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        OnCallTask task = new CommonFunctionCallbackTask(CommonFunctionExecutor.this, callbackContext, args);
        // The callback goes inside the task instead of to submitInThreadPool, and
        // doInitJavascriptContext hands it to the plugin.
        submitInThreadPool(task);
    }

    private void doInitJavascriptContext(CallbackContext callbackContext, JSONArray args) {
        // Without a plugin the call returns quietly and the callback is left unanswered.
        if (null == getPlugin()) {
            return;
        }
        getPlugin().initJavascriptContext(callbackContext, args);
    }

    public void startUrlDownload(CallbackContext callbackContext, JSONArray args) {
        retNoResult(callbackContext);
    }

    public void addMenuPath(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, DataStreamTasks.addMenuPathTask);
    }

    private static void doAddMenuPath() {}

    public void getAppCache(CallbackContext callbackContext, JSONArray args) {
        // DispatchTask gets this executor, the callback and code 7; doGetAppCache answers the
        // callback itself.
        submitInThreadPool(new DispatchTask(this, callbackContext, 7));
    }

    /**
     * Reports the backup directory's total as the cache size on the callback.
     */
    private void doGetAppCache(CallbackContext callbackContext) {
        long totalFileSize = 0;
        String collectionDir = BackupPaths.getBackupPath(AppContext.getContext());
        totalFileSize = FileUtils.calculateTotalSize(collectionDir);

        // 无“记录”也作为无“缓存”
        File dirFile = new File(collectionDir);
        // Only entries passing FileSelectFilter.commonFilter count as records.
        File[] dirFiles = dirFile.listFiles(FileSelectFilter.commonFilter);
        // If the directory holds data but no entry passes the filter, it reports 0.
        if (totalFileSize > 0 && Objects.requireNonNull(dirFiles).length == 0) {
            totalFileSize = 0;
        }

        retResult(callbackContext, totalFileSize);
    }

    /**
     * Runs on the calling thread and deletes every entry under the backup directory that passes
     * commonDirFilter. It answers true when nothing matches or all deletions finish, and false
     * when any step throws.
     */
    public void clearAppCache(CallbackContext callbackContext, JSONArray args) {
        boolean success = true;
        try {
            File dirFile = new File(BackupPaths.getBackupPath(AppContext.getContext()));
            File[] dirs = dirFile.listFiles(FileSelectFilter.commonDirFilter);
            if (!ArrayUtil.isNullOrEmpty(dirs)) {
                for (File dir : dirs) {
                    FileUtils.deleteFile(dir.getPath());
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        retResult(callbackContext, success);
    }

    public void launchMainActivity(CallbackContext callbackContext, JSONArray args) {
        // Here the arguments come before the callback in the constructor call, the reverse of
        // initJavascriptContext.
        OnCallTask task = new CommonFunctionCallbackTask(CommonFunctionExecutor.this, args, callbackContext);
        submitInThreadPool(task);
    }

    /**
     * Replies "1" only when the package named by the first argument is installed and its main
     * activity launched. A missing or unreadable name stays empty and ends in "0".
     */
    private void doLaunchMainActivity(JSONArray inArgs, CallbackContext callbackContext) {
        String packageName = "";
        try {
            if (null != inArgs && !inArgs.isNull(0) && inArgs.length() > 0) {
                packageName = inArgs.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The && short-circuits, so a launch is tried only for an installed package.
        boolean success = AppUtils.isPackageExists(AppContext.getContext(), packageName)
                && AppUtils.launchMainActivity(packageName, AppContext.getContext());
        retResult(callbackContext, success ? "1" : "0");
    }

    /**
     * Public static wrappers like this one let task classes run the private do-methods without an
     * instance check of their own.
     */
    public static void invokeShowSystemUpgrade() {
        CommonFunctionExecutor.doShowSystemUpgrade();
    }

    private static void doShowSystemUpgrade() {
        AppConstant.showSystemUpgrade();
    }

    public static void invokeSendEmail(CommonFunctionExecutor executor, JSONArray args) {
        executor.doSendEmail(args);
    }

    public static void invokePrintPdf(CommonFunctionExecutor executor, JSONArray args) {
        executor.doPrintPdf(args);
    }

    public static void invokeEnterMainPage(CommonFunctionExecutor executor) {
        executor.doEnterMainPage();
    }

    /**
     * Does nothing when there is no activity or no main-thread handler. Otherwise it applies the
     * user's culture to the local configuration when a profile exists, then sends message 8.
     */
    private void doEnterMainPage() {
        if (null == getActivity() || null == getActivity().getMainThreadHandler()) {
            return;
        }
        // The culture step is skipped without a context or user profile, but message 8 is still
        // sent.
        if (null != BaseApplicationPlugin.draroNexContext && null != BaseApplicationPlugin.draroNexContext.getUserProfile()) {
            DeviceInfo.updateConfiguration4Local(getActivity(),
                    BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture());
        }
        getActivity().getMainThreadHandler().sendEmptyMessage(8);
    }

    /**
     * Matches regular files whose name ends in ".log". The check is case-sensitive, so ".LOG" does
     * not match.
     */
    public static boolean isLogFile(File file) {
        return CommonFunctionExecutor.matchesLogFile(file);
    }

    private static boolean matchesLogFile(File f) {
        return f.isFile() && f.getName().endsWith(".log");
    }

    /**
     * Uses the same test as isLogFile: a regular file ending in ".log".
     */
    public static boolean isLogFileForClearing(File file) {
        return CommonFunctionExecutor.matchesLogFileForClearing(file);
    }

    private static boolean matchesLogFileForClearing(File f) {
        return f.isFile() && f.getName().endsWith(".log");
    }

    /**
     * Runs doDownload on the caller's thread, so it is meant to be called from the pool task.
     */
    public static void invokeDownload(CommonFunctionExecutor executor, JSONArray args) {
        executor.doDownload(args);
    }

    public static void invokeGetMaintainDoc(CommonFunctionExecutor executor) {
        executor.doGetMaintainDoc();
    }

    public static void invokeGetResDownloadInfo(CommonFunctionExecutor executor, JSONArray args) {
        executor.doGetResDownloadInfo(args);
    }

    public static void invokeOpenApp(CommonFunctionExecutor executor, JSONArray args) {
        executor.doOpenApp(args);
    }

    public static void invokeLaunchMainActivity(CommonFunctionExecutor executor, JSONArray args, CallbackContext callbackContext) {
        executor.doLaunchMainActivity(args, callbackContext);
    }

    /**
     * The callback comes before the arguments, matching doInitJavascriptContext's parameter order.
     */
    public static void invokeInitJavascriptContext(CommonFunctionExecutor executor, CallbackContext callbackContext, JSONArray args) {
        executor.doInitJavascriptContext(callbackContext, args);
    }

    public static void invokeGetAppCache(CommonFunctionExecutor executor, CallbackContext callbackContext) {
        executor.doGetAppCache(callbackContext);
    }

    /**
     * Forwards to doAddMenuPath, which has an empty body.
     */
    public static void invokeAddMenuPath() {
        CommonFunctionExecutor.doAddMenuPath();
    }
}
