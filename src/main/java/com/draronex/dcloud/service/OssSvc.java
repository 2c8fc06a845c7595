/*
 * Uploads a file to object storage with a signed form POST, and posts a file with a token to
 * vinpic/upload. uploadFile first normalises the object key, fetches a policy, access key id and
 * signature from login/getOssDirectParam, then builds the multipart form itself from the
 * parameters and file held in an HttpDownloader and sends it with that downloader's client and
 * headers. uploadVinPic lets the HttpDownloader post its own multipart form and parses the JSON
 * reply. The failures that the methods check for are returned as false or null.
 */
package com.draronex.dcloud.service;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.result.GetOSSUploadAuthorizeResult;
import com.draronex.dcloud.result.StateResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.download3.HttpDownloader;
import diag.log.DiagLog;

public final class OssSvc extends JsonCloudService {

    @Override
    public final String getBaseUrl() {
        return "http://203.0.113.20:9101/";
    }

    public OssSvc() {
        super("/ecusvc", 1);
    }

    public final boolean uploadFile(String key, String saveFile, String host) {
        boolean uploaded;
        String objectName = key;
        // A leading slash is dropped so the key is relative, e.g. "/logs/a.zip" becomes
        // "logs/a.zip".
        if (!TextUtils.isEmpty(objectName) && objectName.startsWith("/")) {
            objectName = objectName.substring(1);
        }

        File uploadFile = new File(saveFile);
        // Checked before the authorization request, so a missing file costs no network call.
        if (!uploadFile.exists()) {
            return false;
        }

        // A key that does not already end with the file's name is treated as a directory: a slash
        // is added unless one is there, then the name, e.g. "logs" with file a.zip becomes
        // "logs/a.zip".
        if (!objectName.endsWith(uploadFile.getName())) {
            objectName = androidx.activity.b_2.t(objectName).append(objectName.endsWith("/") ? "" : "/").append(uploadFile.getName()).toString();
        }

        StateResult<GetOSSUploadAuthorizeResult> authorizeResult = this.request("login/getOssDirectParam", null, new TypeReference<StateResult<GetOSSUploadAuthorizeResult>>() {
        }, false);
        // A null reply, a positive code or missing data all mean there are no upload credentials,
        // so nothing is sent.
        if (authorizeResult == null || authorizeResult.code > 0 || authorizeResult.data == null) {
            return false;
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("key", objectName);
            parameters.put("policy", authorizeResult.data.policy);
            parameters.put("OSSAccessKeyId", authorizeResult.data.OSSAccessKeyId);
            // 不指定回调，上传返回200
            parameters.put("success_action_status", "200");
            parameters.put("signature", authorizeResult.data.signature);

            Map<String, String> files = new HashMap<>();
            files.put("file", saveFile);

            HttpDownloader downloader = HttpDownloader.build();
            downloader.url = host;
            downloader.addParams(parameters);
            downloader.addFiles(files);

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // Entries with null values are skipped, so a credential field that came back null is
            // left out of the form.
            if ((downloader.params != null) && (downloader.params.size() > 0)) {
                for (Map.Entry<String, String> item : downloader.params.entrySet()) {
                    if (item == null || item.getValue() == null) {
                        continue;
                    }
                    requestBodyBuilder.addFormDataPart(item.getKey(), item.getValue());
                }
            }

            String contentType;
            // Each file path is checked again; a path that no longer exists is skipped and the
            // form is sent without it.
            if ((downloader.files != null) && (downloader.files.size() > 0)) {
                for (Map.Entry<String, String> item : downloader.files.entrySet()) {
                    contentType = item.getValue();
                    File file = new File(contentType);
                    if (!file.exists()) {
                        continue;
                    }

                    RequestBody fileBody = RequestBody.create(file
                            , MediaType.parse("application/octet-stream"));

                    requestBodyBuilder.addFormDataPart(item.getKey(), file.getName(), fileBody);
                }
            }
            // 添加requestBuilder
            downloader.requestBuilder = new Request.Builder().url(downloader.url)
                    .post(requestBodyBuilder.build());
            // 添加headers
            downloader.applyHeaders(downloader.requestBuilder);

            // try-with-resources closes the response; any 2xx status counts as uploaded, and a
            // failing status is logged together with the object key.
            try (Response response = downloader.getClient().newCall(downloader.requestBuilder.build()).execute()) {
                if (!response.isSuccessful()) {
                    DiagLog.errorAlways("Oss file upload error, Code: " + response.code());
                    if (downloader.params != null && downloader.params.containsKey("key")) {
                        DiagLog.errorAlways("Oss file upload error, Key: " + downloader.params.get("key"));
                    }
                }
                uploaded = response.isSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
                uploaded = false;
            }

            return uploaded;
        }
    }

    public final String uploadVinPic(String token, String filePath) {
        String picPath;
        try {
            HttpDownloader downloader = HttpDownloader.build();
            downloader.url = this.buildUrl("vinpic/upload");
            downloader.addParam("token", token);
            // The null check covers a downloader whose files map has not been created yet.
            if (downloader.files == null) {
                downloader.files = new LinkedHashMap<>(16);
            }
            downloader.files.put("file", filePath);

            // An empty reply, a parsed result that does not report success, or any exception is
            // logged at info level and turned into null; only a successful result returns its
            // data.
            String replyString = downloader.postMultipart();
            if (TextUtils.isEmpty(replyString)) {
                picPath = "Upload vin pic result is null";
            } else {
                StateResult<String> result = JSON.parseObject(replyString, new TypeReference<StateResult<String>>(){});
                if(result.isSuccess()) {
                    return result.data;
                }
                picPath = "Upload vin pic result fail, code:" + result.code + ", msg:" + result.msg;
            }
            Log.i(null, picPath);
            picPath = null;
        } catch (Exception e) {
            e.printStackTrace();
            picPath = "Upload vin pic result fail, exception:" + e.getMessage();
            Log.i(null, picPath);
            picPath = null;
        }

        return picPath;
    }
}
