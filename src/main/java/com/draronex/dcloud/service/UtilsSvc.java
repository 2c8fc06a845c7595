/*
 * Sends multipart uploads to the utilities JSON service. Both methods follow one path: a
 * long-timeout HttpDownloader is aimed at a sub-path from buildUrl, given the text params and the
 * files, posted, and its body parsed into a StateResult. sendMail reduces that result to success
 * or failure, whereas sendDiagReport returns the server's code.
 */
package com.draronex.dcloud.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.result.StateResult;

import java.util.Map;

import diag.log.DiagLog;
import app.download3.HttpDownloader;
import app.download3.TimeoutLevel;

public final class UtilsSvc extends JsonCloudService {
    @Override
    public String getBaseUrl() {
        return "https://staging.example:8569//utilssvc";
    }

    public UtilsSvc() {
        super("/utilssvc", 0);
    }

    public final boolean sendMail(Map<String, String> params, Map<String, String> fileData) {
        try {
            HttpDownloader httpDownloader = HttpDownloader.build(TimeoutLevel.LONG);
            httpDownloader.url = this.buildUrl("main/send");
            httpDownloader.addParams(params);
            httpDownloader.addFiles(fileData);
            String diagLog = httpDownloader.postMultipart();
            // An empty or null body and a body that fastjson maps to null each log an error and
            // fall through to return false.
            if (!TextUtils.isEmpty(diagLog)) {
                StateResult result = (StateResult) JSON.parseObject(diagLog, new TypeReference<StateResult<Object>>() {
                });
                if (result != null) {
                    // Only code 0 counts as success; a reply with code 5, for example, gives
                    // false.
                    return result.code == 0;
                }

                DiagLog.errorAlways("Send mail fail, result serialization failed...");
            } else {
                DiagLog.errorAlways("Send mail fail, result is null...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.errorAlways("Send mail fail, exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Posts params and files as one multipart request to main/sendDiagReportV2; the server's code
     * is passed back as is instead of reduced to a boolean.
     */
    public final int sendDiagReport(Map<String, String> params, Map<String, String> fileData) {
        try {
            HttpDownloader httpDownloader = HttpDownloader.build(TimeoutLevel.LONG);
            httpDownloader.url = this.buildUrl("main/sendDiagReportV2");
            httpDownloader.addParams(params);
            httpDownloader.addFiles(fileData);
            String response = httpDownloader.postMultipart();
            if (!TextUtils.isEmpty(response)) {
                StateResult result = (StateResult) JSON.parseObject(response, new TypeReference<StateResult<Object>>() {
                });
                if (result != null) {
                    return result.code;
                }

                DiagLog.errorAlways("Send mail fail, result serialization failed...");
            } else {
                DiagLog.errorAlways("Send mail fail, result is null...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DiagLog.errorAlways("Send mail fail, exception: " + e.getMessage());
        }

        // Returned when the body is empty, parses to null or an exception occurs; a parsed server
        // reply has its code returned as is above.
        return 20001;
    }
}
