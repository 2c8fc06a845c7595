package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.ByteUtils;
import diag.log.DiagLog;
import app.download3.DownloadManager;
import oss.OssUploader;
import app.archive.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * oss上传下载同步实现
 */
public final class OssSyncProcessor extends ZooProcessor {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {

        String sourcePath = null;
        if (type == 0) {
            //云端目录
            String remotePath = reader.readUtf8String();
            DiagLog.debug("%s upload oss => %s", "PT_ZOO_11", remotePath);

            //本地文件路径
            String uploadFile = reader.readUtf8String();
            DiagLog.debug("%s upload local => %s", "PT_ZOO_11", uploadFile);
            //上传文件

            if (FileUtils.fileExists(uploadFile)) {
                sourcePath = OssUploader.uploadFile(remotePath
                        , uploadFile, true);
                DiagLog.debug("%s upload result => %s", "PT_ZOO_11", sourcePath);
            } else {
                //file does not exist.
                sourcePath = null;
            }

        } else if (type == 1) {

            String remotePath = reader.readUtf8String();    //云端目录
            if (!remotePath.startsWith("http")) {
                String hostUrl = "http://cdnsrc.example/";
                if (remotePath.startsWith("/")) {
                    remotePath = remotePath.substring(1);
                }
                remotePath = hostUrl + remotePath;
            }

            DiagLog.debug("%s download file => %s", "PT_ZOO_11", remotePath);

            String downPath = reader.readString("UTF-8");
            DiagLog.debug("%s download file => %s", "PT_ZOO_11", downPath);

            DownloadManager okHttpUtil = DownloadManager.getInstance();
            Request request = new Request.Builder().url(remotePath).build();
            Call call = (okHttpUtil.mClient = DownloadManager.build(remotePath)).newCall(request);
            // on success the result is the save path, otherwise empty
            sourcePath = downPath;
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || !okHttpUtil.saveToFile(downPath, response)) {
                    DiagLog.errorDetail("%s download error...%d", "OkHttpUtil", response.message());
                    sourcePath = "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                sourcePath = "";
            }
            DiagLog.debug("%s download result => %s", "PT_ZOO_11", sourcePath);
        }
        boolean error = true;
        String desc = "";
        if (!TextUtils.isEmpty(sourcePath)) {
            error = false;
            desc = sourcePath;
        }
        byte[] descBuf = null;
        try {
            descBuf = desc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //ignore exception
        }

        byte[] body = new byte[2 + 2 * ((descBuf == null ? 0 : descBuf.length) + 1)];
        body[0] = 0x00;
        body[1] = (byte) ((error ? 0x01 : 0x00));
        if (descBuf == null) {
            body[2] = 0x00;
            body[3] = 0x00;
        } else {
            System.arraycopy(descBuf, 0, body, 2, descBuf.length);
            body[2 + descBuf.length + 0] = 0x00;

            System.arraycopy(descBuf, 0, body, 2 + descBuf.length + 1, descBuf.length);
            body[2 + descBuf.length + 1 + descBuf.length + 0] = 0x00;
        }
        outputChannel.setBody(body);
        androidx.activity.b_2.C(outputChannel, 65530);
        ((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);
    }

}
