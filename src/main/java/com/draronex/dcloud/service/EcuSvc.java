/*
 * Wraps a file service's endpoints: upload URL lookup, download, upload check, submit, file
 * listing and user score. The constructor passes the path /sharesvc/ECUData and the value 1, and
 * getBaseUrl supplies the host. getUploadUrl, downloadFile, postUploadFile and getUserScore send
 * flat parameters through request with its flag false, while checkUpload and listFiles post the
 * parameter object as a body via postBody. Each reply is parsed into a StateResult of the declared
 * type.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.parameter.EcuListFileParameter;
import com.draronex.dcloud.parameter.GetUploadUrlParameter;
import com.draronex.dcloud.parameter.UploadFileParameter;
import com.draronex.dcloud.parameter.UserScoreParameter;
import com.draronex.dcloud.result.EcuListFileResult;
import com.draronex.dcloud.result.GetUploadUrlResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.UserScoreResult;

import java.util.HashMap;
import java.util.Map;

public final class EcuSvc extends JsonCloudService {

    @Override
    public final String getBaseUrl() {
        return "http://203.0.113.10:7003/AuthService.asmx/";
    }

    public EcuSvc() {
        super("/sharesvc/ECUData", 1);
    }

    /**
     * 获取文件上传路径
     */
    public final StateResult<GetUploadUrlResult> getUploadUrl(GetUploadUrlParameter uploadUrlParameter) {
        return this.request("getUploadUrl", uploadUrlParameter.getParameters(),
                new TypeReference<StateResult<GetUploadUrlResult>>() {
        }, false);
    }

    /**
     * The caller's string is the only parameter, sent under the key "key"; the reply data is
     * parsed as a String.
     */
    public final StateResult<String> downloadFile(String actual) {
        var linkedHashMap = new HashMap<String, String>();
        linkedHashMap.put("key", actual);
        return this.request("downfile", linkedHashMap, new TypeReference<StateResult<String>>() {
        }, false);
    }

    /**
     * Posts the whole nested parameter object as the body instead of flattening it with
     * getParameters, and the reply maps string keys to booleans.
     */
    public final StateResult<Map<String, Boolean>> checkUpload(
            UploadFileParameter.CheckUploadParameter existByFileTimeParameter) {
        return this.postBody("checkUpload", existByFileTimeParameter, new TypeReference<StateResult<Map<String, Boolean>>>() {
        });
    }

    public final StateResult<String> postUploadFile(
            UploadFileParameter.PostUploadFileParameter uploadUrlParameter) {
        // Sent to submitV2 with the parameter's flattened form, in the same way as getUploadUrl.
        return this.request("submitV2", uploadUrlParameter.getParameters(), new TypeReference<StateResult<String>>() {
        }, false);
    }

    public final StateResult<EcuListFileResult> listFiles(EcuListFileParameter filterCheckParameter) {
        return this.postBody("filelistV2", filterCheckParameter, new TypeReference<StateResult<EcuListFileResult>>() {
        });
    }

    public final StateResult<UserScoreResult> getUserScore(UserScoreParameter userScoreParameter) {
        return this.request("userScore", userScoreParameter.getParameters(), new TypeReference<StateResult<UserScoreResult>>() {
        }, false);
    }

}
