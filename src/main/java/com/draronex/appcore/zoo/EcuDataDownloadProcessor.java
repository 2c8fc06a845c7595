package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ecudata.EcuDataManager;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import app.ecudata.EcuDataListener;
import app.ecudata.FileDownloadParameter;
import diag.log.DiagLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 实现ECU数据文件下载通知
 */
public final class EcuDataDownloadProcessor extends ZooProcessor implements EcuDataListener {


    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        String fileKey = reader.readString("UTF-8");
        String savePath = reader.readString("UTF-8");
        reader.readString("UTF-8");

        DiagLog.debug("%s download key => %s", "PT_ZOO_9", fileKey);
        DiagLog.debug("%s download save => %s", "PT_ZOO_9", savePath);

        EcuDataManager ecuDataManager = sessionContext.ecuDataCache;
        ecuDataManager.addListener(this);
        FileDownloadParameter para = new FileDownloadParameter();
        para.bucket = "example-private";
        para.region = "oss-cn-shenzhen";
        para.key = fileKey;
        para.targetDir = new File(savePath).getParent();
        para.isPublic = false;
        boolean success = ecuDataManager.submitTask(para);
        if (!success) {
            ecuDataManager.removeListener(this);
            notifyDownloadState(fileKey, 5, "");
        }
    }

    @Override
    public final void onECUDataDownloadNotificationCompleted(StateResult<String> result) {
    }

    @Override
    public final void onECUDataFileDownloadStateChanged(DownloadTask task, DownloadNotification notification) {

        if (notification == null
                || TextUtils.isEmpty(notification.getState())
                || notification.getState().equals("START")
                || notification.getState().equals("PROGRESS")
                || !notification.getState().equals("END")
                ) {
            return;
        }
        sessionContext.ecuDataCache.removeListener(this);
        if (notification.isHasError() || notification.isCanceled()) {
            notifyDownloadState(notification.getUrl(), 5, "download failed or cancelled");
        } else {
            notifyDownloadState(notification.getUrl(), 4, null);
        }
    }

    @Override
    public final void onECUDataListFileCompleted(StateResult<EcuListFileResult> result) {
    }

    @Override
    public final void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result) {
    }

    @Override
    public final void onECUDataScoreCompleted(StateResult<UserScoreResult> result) {
    }

    @Override
    public final void onECUDataUpdateNotificationCompleted(StateResult<String> result) {
    }

    public final void notifyDownloadState(String fileKey, int errorCode, String errorText) {
        if (message.upDownloadState == null) {
            message.upDownloadState = new ZooMessage.UpDownloadState();
            message.upDownloadState.fileName = fileKey;
            message.msgType = 1;
        }
        if (message.msgType == 1) {
            message.upDownloadState.stateText = errorText;
            message.upDownloadState.stateCode = errorCode;
            String msg = JSON.toJSONString(message);
            ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendBody(msg);
        }
        byte[] bytes = null;
        int subType = 0xfffc;
        if (errorCode == 4) {
            subType = 0xfffa;
            bytes = buildPayload(0, "download ok.");
        } else if (errorCode == 5) {
            bytes = buildPayload(404, "download failed.");
        }

        outputChannel.reset();
        outputChannel.getHeader().getCommand().setServiceId(17);
        androidx.activity.b_2.C(outputChannel, subType);
        outputChannel.setBody(bytes);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);

    }

    public final byte[] buildPayload(int errorCode, String desc) {
        desc = (TextUtils.isEmpty(desc) ? "" : desc);
        byte[] descBuf = null;
        try {
            descBuf = desc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        byte[] body = new byte[2 + 2 * ((descBuf == null ? 0 : descBuf.length) + 1)];
        body[0] = (byte) ((errorCode & 0x0000ff00) >> 8);
        body[1] = (byte) (errorCode & 0x000000ff);
        if (descBuf == null) {
            body[2] = 0x00;
            body[3] = 0x00;
        } else {
            System.arraycopy(descBuf, 0, body, 2, descBuf.length);
            body[2 + descBuf.length + 0] = 0x00;

            System.arraycopy(descBuf, 0, body, 2 + descBuf.length + 1, descBuf.length);
            body[2 + descBuf.length + 1 + descBuf.length + 0] = 0x00;
        }
        return body;
    }


}
