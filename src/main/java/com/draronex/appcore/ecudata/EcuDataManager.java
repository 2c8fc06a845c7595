/*
 * Runs ECU data work on a ScheduleMachine. Callers post messages to its schedule handler, and
 * handleMessage carries out one cloud or file-system task per message code, then reports the
 * outcome to registered EcuDataListeners. submitTask queues a download: the handler fetches an
 * authorized URL and enqueues it on a lazily created DownloadManager. That manager calls back into
 * this class, which fans progress out to the listeners. When a download completes, a check message
 * sends the file key back to the cloud service. Other codes list cloud files, fetch a user score,
 * scan local backups or upload a local file.
 */
package com.draronex.appcore.ecudata;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.parameter.EcuListFileParameter;
import com.draronex.dcloud.parameter.GetAuthFileParameter;
import com.draronex.dcloud.parameter.GetUploadUrlParameter;
import com.draronex.dcloud.parameter.UploadFileParameter;
import com.draronex.dcloud.parameter.UserScoreParameter;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.GetUploadUrlResult;
import com.draronex.dcloud.result.OSSBaseModel;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.SessionState;

import app.ecudata.EcuDataListener;
import app.ecudata.FileDownloadParameter;

import app.context.DraroNexContext;

import app.download2.DownloadListener;
import app.download2.DownloadManager;

import app.storage.UserDataDirs;

import app.archive.FileUtils;

import diag.log.DiagLog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public final class EcuDataManager extends ScheduleMachine implements DownloadListener {
    /**
     * Message codes that handleMessage switches on; what msg.obj or the message bundle carries
     * differs for each code.
     */
    private static final int MSG_LOADSELECT = 0;
    private static final int MSG_CHECKNOTIFY = 1;
    private static final int MSG_SCORE_START = 2;
    private static final int MSG_DOWNLOADFILE_START = 3;
    private static final int MSG_OPERATE_LOCAL = 4;
    private static final int MSG_UPLOAD_TOCLOUND = 5;
    public DraroNexContext host;
    /**
     * Raw list of EcuDataListener; add, remove and notifyDownloadState lock on it, and addListener
     * skips duplicates.
     */
    public ArrayList listeners;
    /**
     * Created on the first download request with this manager as its listener, then reused.
     */
    public DownloadManager downloader;

    public EcuDataManager(DraroNexContext context) {
        // The name is handed to ScheduleMachine; the machine itself is started on demand by
        // ensureRunning.
        super("ECU_DATA$1");
        host = context;
        listeners = new ArrayList();
    }

    public void addListener(EcuDataListener listener) {
        synchronized (listeners) {
            if ((listener != null) && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Normalizes service results: null becomes code 20002 with a network message and no data, code
     * 101 becomes 20207 and code 401 becomes 20102, and other codes pass unchanged. For example, a
     * result with code 401 reaches listeners as 20102.
     */
    public <T extends Serializable> StateResult<T> wrapResult(StateResult<T> result) {
        if (result == null) {
            result = new StateResult<>();
            result.data = null;
            result.code = 20002;
            result.msg = "call service failed,please check your network.";
        } else if (result.code == 101) {
            result.code = 20207;
        } else if (result.code == 401) {
            result.code = 20102;
        }

        return result;
    }

    /**
     * Copies the listener list under the lock and calls the copy, so a listener may add or remove
     * listeners during its callback. An exception from one listener is swallowed and the remaining
     * listeners still run.
     */
    public void notifyDownloadState(DownloadTask task, DownloadNotification notifyData) {
        ArrayList<EcuDataListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<EcuDataListener>((ArrayList<EcuDataListener>) listeners);
        }
        for (EcuDataListener listener : snapshot) {
            try {
                listener.onECUDataFileDownloadStateChanged(task, notifyData);
            } catch (Exception e) {
            }
        }
    }

    public void removeListener(EcuDataListener listener) {
        synchronized (listeners) {
            if ((listener != null) && listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    /**
     * Starts the schedule machine if it is not running, so that the handler lookup that follows
     * can return a usable handler.
     */
    public void ensureRunning() {
        if (isRunning()) {
        } else {
            start();
        }
    }


    @Override
    public void onDownloadCompleted(DownloadTask task, DownloadNotification notifyData) {
        notifyDownloadState(task, notifyData);

        // MSG_DOWNLOADFILE_START enqueues downloads with the file key as user state, and that user
        // state is posted here as the MSG_CHECKNOTIFY payload.
        String userState = notifyData.getUserState();
        ensureRunning();
        Handler h = getScheduleHandlerIfAvailable();
        if (h != null) {
            Message m = h.obtainMessage(MSG_CHECKNOTIFY);
            m.obj = userState;
            // The 10 ms delay only postpones the cloud check; listeners have already received the
            // completion notice above.
            h.sendMessageDelayed(m, 10L);
        }
    }

    @Override
    public void onDownloadTaskCompleted(DownloadTask task) {

    }

    @Override
    public void onDownloadProgressChanged(DownloadTask task, DownloadNotification notifyData) {
        notifyDownloadState(task,notifyData);
    }

    @Override
    public void onDownloadStart(DownloadTask task, DownloadNotification notifyData) {
        notifyDownloadState(task,notifyData);
    }

    /**
     * Returns false without queuing anything when the handler is unavailable or no user is logged
     * in. A true result only means that MSG_DOWNLOADFILE_START was posted; the download outcome
     * arrives later through listener callbacks.
     */
    public boolean submitTask(FileDownloadParameter param) {
        ensureRunning();
        Handler h = getScheduleHandlerIfAvailable();
        if (h == null) {
            DiagLog.warningAlways("%s schedule handler is null...", new Object[]{"ECU-DM"});
            return false;
        }
        if (!host.loginManager.isLoggedIn()) {
            DiagLog.warningAlways("%s session is disable, need login...", new Object[]{"ECU-DM"});
            return false;
        }
        Message m = h.obtainMessage(MSG_DOWNLOADFILE_START);
        m.obj = param;
        h.sendMessageDelayed(m, 10L);
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOADSELECT:
                EcuListFileParameter param = (EcuListFileParameter) msg.obj;
                // The listing result is wrapped, so even a failed call reaches listeners as a
                // non-null StateResult.
                StateResult<EcuListFileResult> result = wrapResult(CloudServices.getInstance().getEcuSvc().listFiles(param));
                if (result != null && result.data != null && result.data.objectSummaries != null) {
                    try {
                        String objectName;
                        String dstPath;
                        if (result.data.objectSummaries.length != 0) {
                            for (int i = 0; i < result.data.objectSummaries.length; i++) {
                                objectName = result.data.objectSummaries[i].url;
                                // Objects under ECUData/HD_NEW/ are checked at the matching
                                // ECUData/HD/ path, so "ECUData/HD_NEW/a.bin" is looked up as
                                // ECUData/HD/a.bin under the user data dir.
                                if (!TextUtils.isEmpty(objectName) && objectName.startsWith("ECUData/HD_NEW/")) {
                                    objectName = objectName.replaceFirst("ECUData/HD_NEW/", "ECUData/HD/");
                                }

                                String homePath = UserDataDirs.createUserDataDir(AppContext.getContext());
                                // A separator is added only when the home path lacks a trailing
                                // slash, which avoids a doubled slash.
                                dstPath = homePath + (homePath.endsWith("/") ? "" : File.separator)
                                        + objectName;
                                result.data.objectSummaries[i].localExists = FileUtils.fileExists(dstPath);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    result.data.parent_abs_path = param.parent_abs_path;
                }
                for (EcuDataListener listener : (ArrayList< EcuDataListener>) listeners) {
                    try {
                        listener.onECUDataListFileCompleted(result);
                    } catch (Exception e) {
                    }
                }
                break;
            case MSG_CHECKNOTIFY:
                String checkId = (String) msg.obj;
                StateResult<String> data = wrapResult(CloudServices.getInstance().getEcuSvc().downloadFile(checkId));
                for (EcuDataListener listener : (ArrayList< EcuDataListener>) listeners) {
                    try {
                        listener.onECUDataDownloadNotificationCompleted(data);
                    } catch (Exception e) {
                    }
                }
                break;
            case MSG_SCORE_START:
                UserScoreParameter userScoreParameter = (UserScoreParameter) msg.obj;
                StateResult stateResult = wrapResult(CloudServices.getInstance().getEcuSvc().getUserScore(userScoreParameter));
                for (EcuDataListener listener : (ArrayList< EcuDataListener>) listeners) {
                    try {
                        listener.onECUDataScoreCompleted(stateResult);
                    } catch (Exception e) {
                    }
                }
                break;
            case MSG_DOWNLOADFILE_START:
                FileDownloadParameter downloadParameter = (FileDownloadParameter) msg.obj;
                {
                    StateResult<OSSBaseModel> result2 = null;
                    SessionState mSession = host.settings.state;
                    GetAuthFileParameter param2 = new GetAuthFileParameter();
                    param2.Bucket = downloadParameter.bucket;
                    param2.CultureInfo = mSession.appInfo.getUserProfile().getCulture();
                    param2.Key = downloadParameter.key;
                    param2.Params = null;
                    param2.Region = downloadParameter.region;
                    // Uses the session id from the stored login result when there is one;
                    // otherwise the login manager supplies it.
                    param2.SessionID = (mSession.loginResult == null ? host.loginManager.getSessionID() : mSession.loginResult.SessionID);
                    result2 = CloudServices.getInstance().getAuthSvc().getAuthFile(param2);
                    DownloadNotification notifyData;
                    // A missing result, a positive code, no Data or an empty url counts as
                    // failure. Listeners then get a finished, errored notice with code 20002, the
                    // key as url and a null task, and handleMessage returns at once.
                    if ((result2 == null) || (result2.code > 0)
                            || (result2.data.Data == null) || TextUtils.isEmpty(result2.data.Data.url)) {
                        notifyData = DownloadNotification.newInstance();
                        notifyData.setHasError(true);
                        notifyData.setProgress(0);
                        notifyData.setTargetPath("");
                        notifyData.setCurrentSize(0L);
                        notifyData.setInstall(false);
                        notifyData.setIsfinish(true);
                        notifyData.setState("END");
                        notifyData.setTotalSize(0);
                        notifyData.setUrl(downloadParameter.key);
                        notifyData.setCanceled(false);
                        notifyData.setErrorCode(20002);
                        notifyDownloadState(null, notifyData);
                        // The notice is recycled right after the synchronous notification returns.
                        notifyData.recycle();
                        return;
                    }
                    String[] urls = {result2.data.Data.url};
                    String name = downloadParameter.key;
                    String targetDir = downloadParameter.targetDir;
                    boolean show = downloadParameter.showProgress;
                    int errorCode = 0;
                    try {
                        // The downloader reports back to this manager's DownloadListener methods,
                        // which pass each event on to the listeners.
                        if (downloader != null) {
                        } else {
                            downloader = new DownloadManager(this);
                        }
                        // When no target dir is given, devices for which
                        // DeviceInfo.isWildSerialsDevice() is true save into the user data dir,
                        // and other devices save into a directory that EcuDataPaths derives from
                        // the URL.
                        if (TextUtils.isEmpty(targetDir)) {
                            if (DeviceInfo.isWildSerialsDevice()) {
                                targetDir = UserDataDirs.createUserDataDir(AppContext.getContext());
                            } else {
                                targetDir = EcuDataPaths.ensureEcuDataDir(urls[0]);
                            }
                        }

                        DownloadParameter parameter = new DownloadParameter();
                        parameter.setServiceName("ECUDataManager");
                        parameter.setTargetDir(targetDir);
                        parameter.setUrls(urls);
                        parameter.setUserState(name);
                        parameter.setShowProgress(show);

                        // A refused enqueue sets 30102 before throwing, so the catch reports that
                        // code. Any other exception leaves errorCode at 0 and is reported as
                        // 30103.
                        if (!downloader.enqueue(parameter)) {
                            errorCode = 30102;

                            throw new Exception("add download task failed.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        int err = errorCode == 0 ? 30103 : errorCode;
                        notifyData = DownloadNotification.newInstance();
                        notifyData.setHasError(true);
                        notifyData.setProgress(0);
                        notifyData.setTargetPath("");
                        notifyData.setCurrentSize(0L);
                        notifyData.setInstall(false);
                        notifyData.setIsfinish(true);
                        notifyData.setState("END");
                        notifyData.setTotalSize(0);
                        // Unlike the authorization failure above, this notice carries the
                        // authorized URL rather than the key.
                        notifyData.setUrl(urls[0]);
                        notifyData.setCanceled(false);
                        notifyData.setErrorCode(err);
                        notifyDownloadState(null,notifyData);
                        notifyData.recycle();
                    }
                }
                break;
            case MSG_OPERATE_LOCAL:
                // Reads the directory, name filter and subdirectory flag from the message bundle
                // under the keys path, keyword and searchSubdir.
                BaseBundle data2 = msg.getData();
                String targetDir = data2.getString("path");
                String filter = data2.getString("keyword");
                boolean searchInSubDir = data2.getBoolean("searchSubdir");
                StateResult<EcuDataLocalModel> result1 = new StateResult<>();
                result1.code = 0;
                EcuDataLocalModel model = new EcuDataLocalModel();
                // An empty path falls back to the user data dir from EcuDataPaths.
                model.parentPath = TextUtils.isEmpty(targetDir) ? EcuDataPaths.getUserDataDir() : targetDir;
                File parent = new File(model.parentPath);
                // A missing directory leaves both lists empty, and the result code stays 0.
                if (parent.exists()) {
                    for (File file : parent.listFiles()) {
                        // The case-insensitive substring match applies to files and directories
                        // alike: the filter "abs" keeps abs_dump.BIN, and a directory whose name
                        // does not match is neither listed nor searched.
                        if (!TextUtils.isEmpty(filter)
                                && !file.getName().toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
                            continue;
                        }
                        if (file.isDirectory()) {
                            EcuDataLocalModel.DirEntry data3 = new EcuDataLocalModel.DirEntry();
                            data3.name = file.getName();
                            data3.path = file.getPath();
                            model.dirs.add(data3);
                            if (searchInSubDir) {
                                // With searchSubdir set, EcuDataPaths.collectEntries receives the
                                // same model, the subdirectory path and the filter.
                                EcuDataPaths.collectEntries(model, file.getPath(), filter);
                            }
                        } else {
                            EcuDataLocalModel.FileEntry item = new EcuDataLocalModel.FileEntry();
                            item.name = file.getName();
                            item.path = file.getPath();
                            item.size = file.length();
                            model.files.add(item);
                        }
                    }
                }

                // Files inside the user data dir are mapped to cloud object names by replacing
                // that dir prefix: with data dir /d, the file /d/ecu/a.bin becomes
                // ECUData/UserUpload/APP/ecu/a.bin. Files outside the data dir are left out of the
                // check.
                if (model.files != null && model.files.size() > 0) {
                    String dataDir = EcuDataPaths.getUserDataDir();
                    ArrayList
                            <String> objectNameLs = new ArrayList<String>();
                    for (EcuDataLocalModel.FileEntry localModel : model.files) {
                        if (TextUtils.isEmpty(localModel.path) || localModel.path.indexOf(dataDir) == -1) {
                            continue;
                        }
                        objectNameLs.add(localModel.path.replace(dataDir, "ECUData/UserUpload/APP"));
                    }
                    if (objectNameLs.size() > 0) {
                        UploadFileParameter.CheckUploadParameter m = new UploadFileParameter.CheckUploadParameter();
                        m.sno = DeviceInfo.getSerialNo(AppContext.getContext());
                        m.objectNames = objectNameLs;
                        // The device serial number and all mapped names go out in one checkUpload
                        // call. The returned map, keyed by object name, is read only when the code
                        // is 0 and data is present.
                        StateResult<Map<String, Boolean>> opResult = CloudServices.getInstance().getEcuSvc().checkUpload(m);
                        if (opResult != null && opResult.code == 0) {
                            if (opResult.data != null) {
                                for (EcuDataLocalModel.FileEntry localModel : model.files) {
                                    if (TextUtils.isEmpty(localModel.path) || localModel.path.indexOf(dataDir) == -1) {
                                        continue;
                                    }
                                    // the upload state is only read, not kept
                                    Boolean.TRUE.equals(opResult.data
                                            .get(localModel.path.replace(dataDir, "ECUData/UserUpload/APP")));
                                }
                            }
                        }
                    }
                }

                // The model is delivered with code 0 whatever the outcome of the directory scan or
                // the upload check.
                result1.data = model;
                for (EcuDataListener listener : (ArrayList< EcuDataListener>) listeners) {
                    try {
                        listener.onECUDataLocalBackupsCompleted(result1);
                    } catch (Exception e) {
                    }
                }

                break;
            case MSG_UPLOAD_TOCLOUND:
                UploadFileParameter.ReqUploadFileParameter parameter = (UploadFileParameter.ReqUploadFileParameter) msg.obj;

                StateResult<GetUploadUrlResult> uploadResult = null, uploadStateResult = null;
                GetUploadUrlParameter getUploadUrlParameter = new GetUploadUrlParameter();
                getUploadUrlParameter.source = "APP";
                // The cloud path is the local path with the user data dir prefix removed.
                getUploadUrlParameter.url = parameter.path.replace(EcuDataPaths.getUserDataDir(), "");

                uploadResult = CloudServices.getInstance().getEcuSvc().getUploadUrl(getUploadUrlParameter);
                uploadStateResult = wrapResult(uploadResult);

                SessionState mSession = host.settings.state;
                StateResult<String> ret = new StateResult<>();

                // The upload runs only after a wrapped success; otherwise listeners get the
                // wrapped code, for example 20102 for a service 401.
                if (uploadStateResult.isSuccess()) {
                    UploadFileParameter.PostUploadFileParameter postUploadFileParameter = new UploadFileParameter.PostUploadFileParameter();

                    // The storage endpoint is built from the bucket name and region returned by
                    // getUploadUrl, then passed through AppSettings.getThirdPartyHost with
                    // "/oss/".
                    String url = new StringBuilder("https://")
                        .append(uploadStateResult.data.bucketName)
                        .append(".oss-cn-")
                        .append(uploadStateResult.data.region)
                        .append(".aliyuncs.com").toString();
                    url = com.draronex.settings.AppSettings.getThirdPartyHost(url, "/oss/");

                    // Once the file upload succeeds, its metadata is posted: the MD5 of the local
                    // file, openid, the serial number from the user profile, the object key, the
                    // file name, source APP and the privacy flag.
                    if (CloudServices.getInstance().getOssSvc().uploadFile(uploadStateResult.data.key, parameter.path, url)) {
                        File file = new File(parameter.path);
                        postUploadFileParameter.md5 = FileUtils.calculateFileMD5(file, 4096);
                        postUploadFileParameter.openid = parameter.openid;
                        postUploadFileParameter.sno = mSession.appInfo.getUserProfile().getSerialNo();
                        postUploadFileParameter.url = uploadStateResult.data.key;
                        postUploadFileParameter.src_file_name = file.getName();
                        postUploadFileParameter.source = "APP";
                        postUploadFileParameter.if_private = parameter.if_private;

                        try {
                            ret = CloudServices.getInstance().getEcuSvc().postUploadFile(postUploadFileParameter);
                        } catch (Exception e) {
                            // Code 2 reports both a failed metadata post here and a failed file
                            // upload below.
                            ret.code = 2;
                        }
                    } else {
                        ret.code = 2;
                    }
                } else {
                    ret.code = uploadStateResult.code;
                }

                for (EcuDataListener listener : (ArrayList< EcuDataListener>) listeners) {
                    try {
                        listener.onECUDataUpdateNotificationCompleted(ret);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
