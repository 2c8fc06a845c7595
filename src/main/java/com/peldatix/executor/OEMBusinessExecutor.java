/*
 * Serves the web layer's OEM-related actions. Each public action either answers at once on the
 * calling thread (the activation check, the PDF lookup) or hands a private do* worker to
 * submitInThreadPool, and most workers report back by firing named global events through
 * retGlobalResult. The activation pair shares the active.cfg config file: doActivateThird writes
 * the request parameters there after a confirmed cloud activation, and isActivateThird reports
 * activated when that file parses. Both take a lock on AdasProfileStore.class around the file.
 * Several workers read the shared DraroNexContext held by BaseApplicationPlugin and only call the
 * cloud services when that context reports authorized.
 */
package com.peldatix.executor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.download2.DownloadManager;
import app.media.JsonHelper;
import prefs.PreferenceStore;
import app.storage.ConfigPaths;
import com.alibaba.fastjson.JSON;
import com.peldatix.JavascriptEvent;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.diagnosis.DiagnosticInfoService;
import com.draronex.appcore.ev.EVSpecificManager;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.oem.fca.FCAAutoAuthSvc;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.dcloud.parameter.ActivateOEMAccountParameter;
import com.draronex.dcloud.parameter.ExpertLoginParameter;
import com.draronex.dcloud.result.BPICConfig;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.AppSettings;
import com.draronex.settings.model.AppConstant;

import diag.log.DiagLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OEMBusinessExecutor extends ActionExecutor {

    public OEMBusinessExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * Runs synchronously and answers through the callback. An empty file, a missing file, or any
     * read or parse failure leaves parameter null and so reports false; only a file that parses
     * into an ActivateOEMAccountParameter reports true.
     */
    public void isActivateThird(CallbackContext callbackContext, JSONArray args) {
        // 获取第三方激活状态
        boolean result;
        // doActivateThird writes active.cfg under the same class lock, so this read cannot overlap
        // that write.
        synchronized (AdasProfileStore.class) {
            ActivateOEMAccountParameter parameter = null;
            try {
                String configPath = ConfigPaths.resolveConfigFile(AppContext.getContext(), "active.cfg");
                String content = FileUtils.readAllText(new File(configPath), "UTF-8");
                if (!TextUtils.isEmpty(content)) {
                    parameter = JSON.parseObject(content, ActivateOEMAccountParameter.class);
                }
            } catch (Exception e) {
            }
            result = parameter != null;
        }
        retResult(callbackContext, "EVENT_GET_THIRD_ACTIVATE_STATUS", result);
    }

    public void getExpertLoginType(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doGetExpertLoginType(args));
    }

    public void RepairChildTable(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doRepairChildTable(args));
    }

    public void RepairList(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () ->doRepairList());
    }

    public void shareFileToWechat(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () -> doShareFileToWechat(args));
    }

    public void appendBPICUrl(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () ->doAppendBPICUrl(args));
    }

    public void activateThird(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () ->doActivateThird(args));
    }

    public void loginDownload(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(callbackContext, () ->doLoginDownload(args));
    }

    /**
     * Unlike the other actions, the callback is not given to submitInThreadPool; the worker
     * receives it and answers through retResult itself.
     */
    public void checkFCAAutoAuthAccount(CallbackContext callbackContext, JSONArray args) {
        submitInThreadPool(() -> doCheckFCAAutoAuthAccount(args, callbackContext));
    }

    /************************************************/

    private void doGetExpertLoginType(JSONArray args) {
        // 获取专家登录类型
        ExpertLoginParameter parameter = new ExpertLoginParameter();
        JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
        JSONObject mJsonObject = mJsonhelp.getFirstObject(args);
        parameter.pno = mJsonhelp.getStringField(mJsonObject, "pno");
        parameter.loginno = mJsonhelp.getStringField(mJsonObject, "loginno");
        parameter.pwd = mJsonhelp.getStringField(mJsonObject, "pwd");
        parameter.diag_sno = mJsonhelp.getStringField(mJsonObject, "diag_sno");
        StateResult result = CloudServices.getInstance().getMiscSvc().getExpertLoginType(parameter);
        // The event carries the raw service result and is fired before the type is derived.
        retGlobalResult("EVENT_EXPERT_LOGIN_TYPE", result);
        int expertType=0;
        // Only when data is the string "true" is msg parsed as the type. For example, data "true"
        // with msg "2" gives 2, while a non-numeric msg or any other data gives 0.
        if ("true".equals(result.data))
        {
            try{
                expertType=Integer.parseInt(result.msg);
            }
            catch (Exception e){
                expertType=0;
            }

        }
        // The static is overwritten on every call, with 0 whenever the lookup did not yield a
        // number.
        AppConstant.EXPERT_TYPE_TEMP = expertType;
    }

    private void doRepairChildTable(JSONArray args) {

        JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
        String firstJson = mJsonhelp.getStringAt(args, 0);
        String language = mJsonhelp.getStringFromJson(firstJson, "lang");
        // Only the exact tag en-US is shortened to en; other tags such as en-GB pass through
        // unchanged.
        language = language.equals("en-US")?"en" : language;
        String brand = mJsonhelp.getStringFromJson(firstJson, "brandid");
        String model = mJsonhelp.getStringFromJson(firstJson, "modelid");
        StateResult result = CloudServices.getInstance().getMiscSvc().getRepairChildTable(language, brand, model);
        retGlobalResult("USER_DOWNLOAD_REPAIR_CHILDTABLE", result);
    }

    /**
     * Makes two checks before sharing and fires WECHAT_SHARE_RESULT with 20002 if package
     * com.tencent.mm is not installed, or with 40001 if the path in args[0] does not exist.
     * Otherwise it launches a chooser over an ACTION_SEND intent limited to that package; a
     * successful launch fires no event here.
     */
    private void doShareFileToWechat(JSONArray args){
        JavascriptEvent.RestApiResult result = new JavascriptEvent.RestApiResult();
        PackageManager packageManager = AppContext.getContext().getPackageManager();// 获取packagemanager
        // Flag 0 asks for no extra package details, since only the package names are compared.
        List<PackageInfo> pinfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        boolean iswechat = false;
        if (pinfos != null) {
            for (int i = 0; i < pinfos.size(); i++) {
                String pn = pinfos.get(i).packageName;// 得到包名
                if ("com.tencent.mm".equals(pn))
                {
                    iswechat = true;
                    break;
                }
            }
        }
        if(!iswechat)
        {
            result.errorCode = 20002;
            retGlobalResult("WECHAT_SHARE_RESULT",result);
            return;
        }
        // A missing or null first argument leaves this empty, and new File("") does not exist, so
        // such a call ends in the 40001 branch.
        String filePath = "";
        try {
            JSONArray jsonArray = args;
            if (jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) {
                filePath = jsonArray.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Uri pathUri = null;
        String type = "*/*";
        File file = new File(filePath);
        if (file.exists()) {
            Log.e("SHARE_FILE_PATH", file.getAbsolutePath());
        } else {
            result.errorCode = 40001;
            retGlobalResult("WECHAT_SHARE_RESULT",result);
            return;
        }
        Context context = getActivity();
        Intent wechatIntent = new Intent();
        wechatIntent.setPackage("com.tencent.mm");
        wechatIntent.setAction(Intent.ACTION_SEND);

        MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
        if (file.getAbsolutePath() != null) {
            try {
                metaRet.setDataSource(file.getAbsolutePath());
                type = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception e) {
            }
        }
        try {
            // The retriever is released whether or not reading succeeded, and a failure to release
            // is ignored.
            metaRet.release();
        } catch (Exception e) {
        }
        wechatIntent.setType(type);
        try {
            // Targets from N on need a content URI from FileProvider, with the app's package name
            // as the authority, because file URIs handed to other apps are rejected there. Older
            // targets use a plain file URI. If either call throws, pathUri stays null.
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                pathUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), file);
            } else {
                pathUri = Uri.fromFile(file);
            }
            wechatIntent.putExtra(Intent.EXTRA_STREAM, pathUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        wechatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int wechatVerCode = 0;
        try {
            wechatVerCode = context.getPackageManager().getPackageInfo("com.tencent.mm", 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wechatVerCode > 1380) {
            wechatIntent.setAction(Intent.ACTION_SEND);
            wechatIntent.putExtra(Intent.EXTRA_STREAM, pathUri);
        }
        // Read access to the URI is granted to the receiving package directly, because setFlags
        // above sets only FLAG_ACTIVITY_NEW_TASK and no grant flag.
        context.grantUriPermission("com.tencent.mm", pathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser, titled with the file name, is what is started, so the user confirms the
        // target.
        context.startActivity(Intent.createChooser(wechatIntent, file.getName()));
    }

    /**
     * Builds a viewer URL under the service base URL and fires it as EVENT_BPIC_FINISH. If the
     * shared context or its evManager is missing, it returns without any event.
     */
    private void doAppendBPICUrl(JSONArray args) {
        DraroNexContext toolcontext = BaseApplicationPlugin.draroNexContext;
        if (null == toolcontext || null == toolcontext.evManager) {
            return;
        }
        JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
        String firstJson = mJsonhelp.getStringAt(args, 0);
        String packid = mJsonhelp.getStringFromJson(firstJson, "appId");
        String vid = mJsonhelp.getStringFromJson(firstJson, "valueId");
        String url = null;
        EVSpecificManager evSpecificManager = BaseApplicationPlugin.draroNexContext.evManager;
        String language = DraroNexContext.instance.getUserProfile().getCulture();

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(AppSettings.getServiceBaseUrl() + "/diagviewsvc/index.html?");

        try {
            if (TextUtils.isEmpty(packid)) {
                // When the caller gives no appId, the application id of the package in the current
                // diagnosis state is used.
                packid = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getApplicationId();
            }
            // These reads sit inside the try, so any exception while building leaves url null, and
            // the event is still fired with null.
            String sessionID = DraroNexContext.instance.loginManager.getSessionID();
            sbUrl.append("packid=").append(packid).append("&");
            sbUrl.append("valueId=").append(vid).append("&");
            sbUrl.append("type=").append("BPIC").append("&");
            sbUrl.append("sid=").append(sessionID).append("&");
            sbUrl.append("lang=").append(language).append("&");

            boolean m600 = false;
            if(!ArrayUtil.isNullOrEmpty(evSpecificManager.bpicConfigs))
            {
                // Configs are keyed packid_vid. For example, appId A1 and valueId 7 look up A1_7,
                // and only a found entry that reports M600 support sets the flag.
                BPICConfig tbpic = (BPICConfig) evSpecificManager.bpicConfigs.get(String.format(Locale.ENGLISH,"%s_%s", packid, vid));

                //组合 packid和vid 从本地缓存的 bpic 配置中找到 对应的数据
                if(null!=tbpic && tbpic.isSuptM600())
                {
                    m600 = true;
                }
            }

            // Each branch ends without a trailing separator, which the time parameter then adds:
            // ...vci=X&M600=1&time=... or ...vci=X&time=....
            if(m600)
            {
                sbUrl.append("vci=").append(evSpecificManager.vciModel).append("&");
                sbUrl.append("M600=").append(1);
            }
            else
            {
                sbUrl.append("vci=").append(evSpecificManager.vciModel);
            }
            // The time is formatted with the default locale and time zone and appended as is, so
            // it contains a space and colons.
            sbUrl.append("&").append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            url = sbUrl.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        retGlobalResult("EVENT_BPIC_FINISH", url);
    }

    /**
     * Copies six fields from the first argument object into the activation request and sends it to
     * the auth service.
     */
    private void doActivateThird(JSONArray args) {
        ActivateOEMAccountParameter parameter = new ActivateOEMAccountParameter();
        JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
        JSONObject mJsonObject = mJsonhelp.getFirstObject(args);
        parameter.AType = mJsonhelp.getStringField(mJsonObject, "AType");
        parameter.SerialNo = mJsonhelp.getStringField(mJsonObject, "SerialNo");
        parameter.ThirdCode = mJsonhelp.getStringField(mJsonObject, "ThirdCode");
        parameter.Station = mJsonhelp.getStringField(mJsonObject, "Station");
        parameter.StationName = mJsonhelp.getStringField(mJsonObject, "StationName");
        parameter.CultureInfo = mJsonhelp.getStringField(mJsonObject, "CultureInfo");
        StateResult result = CloudServices.getInstance().getAuthSvc().activateOEMAccount(parameter);
        // A null reply is reported as OperatingResult 10001.
        if (result == null) {
            retGlobalResult("EVENT_THIRD_ACTIVATE",new OperatingResult(10001));
        } else if (result.isSuccess()) {
            // Success alone is not enough: result.data must also be a BooleanResult with IsOK set.
            // Only then is the request saved and the event fired.
            if (result.data != null
                    && ((BooleanResult) result.data).IsOK) {
                // 保存激活信息到本地配置
                synchronized (AdasProfileStore.class) {
                    // Saving the request parameters, not the reply, is what later makes
                    // isActivateThird return true. A write failure is swallowed, and the event
                    // below is still fired.
                    try {
                        FileUtils.writeFile(ConfigPaths.resolveConfigFile(AppContext.getContext(), "active.cfg"),
                                JSON.toJSONString(parameter), false, "UTF-8");
                    } catch (Exception e) {
                    }
                }
                retGlobalResult("EVENT_THIRD_ACTIVATE",result.toOperatingResult());
            }
        }
    }

    /**
     * Sends the account credentials with the device serial to the advanced login service and fires
     * EVENT_USER_ADVANCED_LOGIN with the reply code.
     */
    private void doLoginDownload(JSONArray args) {
        JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
        String firstJson = mJsonhelp.getStringAt(args, 0);
        String accountNumber = mJsonhelp.getStringFromJson(firstJson, "accountNumber");
        String accountPassword = mJsonhelp.getStringFromJson(firstJson, "accountPassword");
        String serialno = DeviceInfo.getSerialNo(AppContext.getContext());
        // Stays 405 when the shared context is not authorized or the service returns null.
        int resultCode = 405;

        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            StateResult result = CloudServices.getInstance().getMiscSvc().advancedLogin(accountNumber, accountPassword, serialno);
            if (result != null) {
                // Besides the code, the static DiagnosticInfoService.pendingValue is set to 1 on
                // success and 0 otherwise. It is left unchanged when no call is made.
                resultCode = result.code;
                // 记录值
                DiagnosticInfoService.pendingValue = result.isSuccess() ? 1 : 0;
            }
        }

        retGlobalResult("EVENT_USER_ADVANCED_LOGIN", resultCode);
    }

    private void doCheckFCAAutoAuthAccount(JSONArray args, CallbackContext callbackContext) {
        // 登录验证账号后立即注销，验证通过则保存账号信息
        int resultCode;
        // An unauthorized context answers 20001 without contacting the login service.
        if (BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            JsonHelper mJsonhelp = JsonHelper.Holder.INSTANCE;
            JSONObject mJsonObject = mJsonhelp.getFirstObject(args);
            String username = mJsonhelp.getStringField(mJsonObject, "Username");
            String password = mJsonhelp.getStringField(mJsonObject, "Password");
            String rememberMe = mJsonhelp.getStringField(mJsonObject, "RememberMe");
            FCALoginResult result = FCAAutoAuthSvc.login(username, password);
            DiagLog.d("auto auth check account login result: " + result);
            // A non-empty IdToken counts as a valid account, so code is forced to 0 whatever the
            // service set. Any other outcome, including a null result, becomes code 2.
            if (result != null && !TextUtils.isEmpty(result.IdToken)) {
                if (!TextUtils.isEmpty(result.IdToken)) {
                    result.code = 0;
                    DiagLog.d("auto auth check account logout result: " + FCAAutoAuthSvc.logout(result.IdToken));
                }
            } else {
                if (result == null) {
                    result = new FCALoginResult();
                }
                result.code = 2;
            }
            // Credentials go to the AutoAuth preference store only on code 0, so a failed check
            // leaves earlier saved values in place.
            if (result.code == 0) {
                PreferenceStore.getInstance("AutoAuth").putString("Username", username);
                PreferenceStore.getInstance("AutoAuth").putString("Password", password);
                PreferenceStore.getInstance("AutoAuth").putString("RememberMe", rememberMe);
            }
            resultCode = result.code;
        } else {
            resultCode = 20001;
        }
        retResult(callbackContext, resultCode);
    }

    private void doRepairList() {
        retGlobalResult("USER_DOWNLOAD_REPAIR_LIST",CloudServices.getInstance().getMiscSvc().getRepairList());
    }

    /**
     * Runs on the calling thread. It looks in the app's external Downloads directory for a file
     * named after the last path segment of args[0] plus .pdf. A match is opened and answered
     * through both the callback and EVENT_VERSION_PDF_RESULT; otherwise the download is queued on
     * the pool.
     */
    public void RepairDownload(CallbackContext callbackContext, JSONArray args) {
        String url ="";
        try {
            JSONArray jsonArray = args;
            if (jsonArray != null && !jsonArray.isNull(0) && jsonArray.length() > 0) {
                url = jsonArray.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //辩别 是否已经存在该文件，
        url+=".pdf";
        String fileName = url.substring(url.lastIndexOf("/")+1);
        String filePath = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File tfilePath = new File(filePath);
        String[] files=tfilePath.list();//读取
        boolean isExist=false;
        for(int i=0;i<files.length;i++){
            if(files[i].equals(fileName))
            {
                isExist = true;
                break;
            }
        }
        if(isExist)
        {
            //打开这个文件
            String pdfFilePath = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+fileName;
            // The callback gets "1" or "0" depending on whether openUri succeeded.
            boolean success =AppUtils.openUri(pdfFilePath,"2", AppContext.getContext());
            String restult = success?"1":"0";
            retResult(callbackContext,restult);
            retGlobalResult("EVENT_VERSION_PDF_RESULT","正在打开文件");
        }
        else{
            // Copied into an effectively final local because url is reassigned above and the
            // lambda must capture a fixed value.
            String downloadUrl = url;
            submitInThreadPool(callbackContext, () ->doRepairDownload(downloadUrl));
        }
    }

    /**
     * Queues a one-URL download into the external Downloads directory. A queued task fires nothing
     * here; any failure fires a TASK_END state with hasError as USER_DOWNLOAD_REPAIRDOWNLOAD.
     */
    private void doRepairDownload(String url) {
        int errorCode = 0;
        Exception ex = null;

        try {
            JSONArray urls = new JSONArray();
            urls.put(url);
            List<String> tStrings = new ArrayList<String>();
            JSONArray array = urls;
            for (int i = 0; i < array.length(); i++) {
                String url2 = array.getString(i);
                tStrings.add(url2);
            }
            if (tStrings.size() == 0) {
                errorCode = 30101;
                throw new Exception("no urls.");
            }
            String[] urlnewString = new String[tStrings.size()];
            tStrings.toArray(urlnewString);
            tStrings.clear();

            // The download manager is created on first use and kept on the plugin for later calls.
            if (null == getPlugin().getDownloadTaskManager()) {
                getPlugin().setDownloadTaskManager(new DownloadManager(getPlugin()));
            }

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName("UserDefined");
            parameter.setShowProgress(true);
            parameter.setTargetDir(AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

            parameter.setUrls(urlnewString);
            boolean isAdded = getPlugin().getDownloadTaskManager().enqueue(parameter);

            if (!isAdded)
            {
                // 30102 marks a task the manager would not accept. Any other exception leaves
                // errorCode at 0, and the code below turns that into 30103.
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
            // Returning here skips the failure report, so ex is set whenever the code below runs.
            return;
        } catch (Exception e) {
            ex = e;
        }

        ex.printStackTrace();
        if (errorCode == 0) {
            errorCode = 30103;
        }

        JavascriptEvent.UserDownloadState state = new JavascriptEvent.UserDownloadState();
        state.canceled = false;
        state.canceledNum = 0;
        state.currentSize = 0;
        state.errorCode = errorCode;
        state.errorText = ex.getMessage();
        state.failedNum = 0;

        state.hasError = true;
        state.state = "TASK_END";
        state.successNum = 0;
        state.totalSize = 0;
        state.url = null;
        retGlobalResult("USER_DOWNLOAD_REPAIRDOWNLOAD", state);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeRepairList(OEMBusinessExecutor executor) { executor.doRepairList(); }
    public static void invokeRepairDownload(OEMBusinessExecutor executor, String url) { executor.doRepairDownload(url); }
    public static void invokeAppendBPICUrl(OEMBusinessExecutor executor, JSONArray args) { executor.doAppendBPICUrl(args); }
    public static void invokeRepairChildTable(OEMBusinessExecutor executor, JSONArray args) { executor.doRepairChildTable(args); }
    public static void invokeShareFileToWechat(OEMBusinessExecutor executor, JSONArray args) { executor.doShareFileToWechat(args); }
    public static void invokeGetExpertLoginType(OEMBusinessExecutor executor, JSONArray args) { executor.doGetExpertLoginType(args); }
    public static void invokeActivateThird(OEMBusinessExecutor executor, JSONArray args) { executor.doActivateThird(args); }
    public static void invokeLoginDownload(OEMBusinessExecutor executor, JSONArray args) { executor.doLoginDownload(args); }
}
