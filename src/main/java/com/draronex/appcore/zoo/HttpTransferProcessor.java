package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.AppSettings;
import diag.log.DiagLog;

import java.util.Locale;

/**
 * http上传和下载服务功能
 * 子类型0: 上传到OSS; 其他子类型: http下载
 * 状态均通过消息和回包通知
 */
public final class HttpTransferProcessor extends ZooProcessor implements HttpHelper.HttpDownloadRunnable.IHttpDownloadNotifier,
        HttpHelper.HttpUploadRunnable.IHttpUploadNotifier {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {

        int subType = outputChannel.getHeader().getCommand().getSubType();
        message.subType = subType;
        if (subType == 0) {
            reader.readUInt16();
            String remoteUrl = reader.readString("UTF-8");
            String fileLocal = reader.readString("UTF-8");

            String defEndPoint = "http://cdnsrc.example/";
            // results are not used
            TextUtils.isEmpty(defEndPoint);
            TextUtils.isEmpty(AppSettings.getServerUrl() + "/ecusvc");

            remoteUrl = "OnlinePrgData/" + remoteUrl + ".xml";

            DiagLog.debug("%s upload oss => %s", "PT_ZOO_7", remoteUrl);
            DiagLog.debug("%s upload local => %s", "PT_ZOO_7", fileLocal);

            OssUploadTask ossUploadTask = new OssUploadTask();
            ossUploadTask.uploadUrl = fileLocal;
            ossUploadTask.remotePath = remoteUrl;
            ossUploadTask.endpoint = defEndPoint;
            ossUploadTask.uploadNotifier = this;
            executor.submit(ossUploadTask);

        } else {

            reader.readUInt16();
            String remoteUrl = reader.readString("UTF-8");
            String fileSave = reader.readString("UTF-8");

            String defUrl = "https://down.example/";
            if (TextUtils.isEmpty(defUrl)) {
                defUrl = "http://down.example/";
            }

            if (!remoteUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                remoteUrl = defUrl + "OnlinePrgData/" + remoteUrl + ".xml";
            }
            DiagLog.debug("%s download uri => %s", "PT_ZOO_7", remoteUrl);
            DiagLog.debug("%s download save => %s", "PT_ZOO_7", fileSave);

            HttpHelper.HttpDownloadRunnable task = new HttpHelper.HttpDownloadRunnable();
            task.fileName = fileSave;
            task.downloadUrl = remoteUrl;
            task.downloadNotifier = this;
            executor.submit(task);
        }
    }


    @Override
    public final void onHttpDownloadStateChanged(String fileName, int state, String text, Exception e) {
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = fileName;
            message.msgType = 1;
        }
        message.upDownloadState.stateText = text;
        message.upDownloadState.stateCode = state;
        String msg = JSON.toJSONString(message);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendBody(msg);

        if (state == HttpHelper.STATE_SUCCESS || state == HttpHelper.STATE_FAILED) {
            outputChannel.reset();
            outputChannel.getHeader().getCommand().setServiceId(17);
            androidx.activity.b_2.C(outputChannel, 65530);
            if (state == HttpHelper.STATE_SUCCESS) {
                byte[] bytes = new byte[1];
                bytes[0] = 0x00;
                outputChannel.setBody(bytes);
            } else {
                byte[] bytes = new byte[1];
                bytes[0] = 0x03;
                outputChannel.setBody(bytes);
            }
            ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);
        }
    }

    @Override
    public final void onHttpUploadStateChanged(String fileName, int state, String text, Exception e) {
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = fileName;
            message.msgType = 2;
        }
        message.upDownloadState.stateText = text;
        message.upDownloadState.stateCode = state;
        String msg = JSON.toJSONString(message);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendBody(msg);
        if (state == HttpHelper.STATE_SUCCESS || state == HttpHelper.STATE_FAILED) {
            outputChannel.reset();
            outputChannel.getHeader().getCommand().setServiceId(17);
            androidx.activity.b_2.C(outputChannel, 65530);
            if (state == HttpHelper.STATE_SUCCESS) {
                byte[] bytes = new byte[1];
                bytes[0] = 0x00;
                outputChannel.setBody(bytes);
            } else {
                byte[] bytes = new byte[1];
                bytes[0] = 0x03;
                outputChannel.setBody(bytes);
            }
            ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);
        }
    }

    /**
     * 此类上传任务重写HttpUploadRunnable的实际逻辑
     */
    public static final class OssUploadTask extends HttpHelper.HttpUploadRunnable {
        public String remotePath;
        public String endpoint;


        @Override
        public final void run() {
            try {
                HttpHelper.HttpUploadRunnable.IHttpUploadNotifier notifier = uploadNotifier;
                if (notifier != null) {
                    notifier.onHttpUploadStateChanged(uploadUrl, HttpHelper.STATE_START, "start", null);
                }

                CloudServices.getInstance()
                        .getOssSvc()
                        .uploadFile(remotePath, uploadUrl, this.endpoint);

                notifier = uploadNotifier;
                if (notifier != null) {
                    notifier.onHttpUploadStateChanged(uploadUrl, HttpHelper.STATE_SUCCESS, "success", null);
                }
            } catch (Exception e) {
                HttpHelper.HttpUploadRunnable.IHttpUploadNotifier notifier = uploadNotifier;
                if (notifier != null) {
                    notifier.onHttpUploadStateChanged(uploadUrl, HttpHelper.STATE_FAILED, "failed", e);
                }
            }
        }
    }

}
