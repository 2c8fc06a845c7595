/*
 * Calls the padgd service for host selection, UI and VCI version checks and the latest profile
 * resource. getSuitableHost builds its own seeded POST to the region endpoint, while the other
 * methods use requestWithSeed or requestEncrypted from the base class. The constructor passes the
 * value 0, where the other services in this package pass 1.
 */
package com.draronex.dcloud.service;

import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.parameter.GetRemoteVersionParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.SuitableHostResult;
import com.draronex.dcloud.result.VciVersionInfo;
import com.draronex.dcloud.result.VersionInfo;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import widget.StringCodec;

import app.download3.HttpDownloader;
import app.download3.TimeoutLevel;

public final class PadgdSvc extends JsonCloudService {

    @Override
    public final String getBaseUrl() {
        return "https://test.apigw.example:8569//padgdsvc";
    }

    public PadgdSvc() {
        super("/padgdsvc", 0);
    }

    public final StateResult<SuitableHostResult> getSuitableHost(boolean isOverSea) {
        try {
            StringBuilder regionUrl = new StringBuilder().append(AppSettings.getHost(isOverSea)).append("/padgdsvc/dev/region");
            int IPVersion = 1;
            String otherProxy;
            if (!isOverSea) {
                otherProxy = AppSettings.getHost(true);
            } else {
                otherProxy = "";
                IPVersion = 0;
            }
            if (!TextUtils.isEmpty(otherProxy) && otherProxy.startsWith("https://")) {
                otherProxy = otherProxy.replace("https://","");
            }

            // A fresh seed is made for each call and sent encoded in a request header; the same
            // seed is kept to decode the reply below.
            String requestSeed = StringCodec.newSeed();
            HttpDownloader downloader = HttpDownloader.build(TimeoutLevel.SOON);
            downloader.url = regionUrl.toString();
            downloader.addHeader("Draronex_Seed", StringCodec.encodeBytes(requestSeed.getBytes(StandardCharsets.UTF_8)));
            downloader.addParam("hwid", DeviceInfo.getHwidParameter());
            downloader.addParam("sno", DeviceInfo.getSerialNo(AppContext.getContext()));
            downloader.addParam("lang", AppSettings.culture);
            downloader.addParam("tf", String.valueOf(IPVersion));
            downloader.addParam("tfc", otherProxy);
            downloader.addParam("tz", TimeZone.getDefault().getID());
            downloader.preparePost(false);

            String replyString = downloader.executeForString();
            // An empty reply, like any exception, yields null rather than a failed StateResult, so
            // callers must check for null.
            if (TextUtils.isEmpty(replyString)) {
                return null;
            }

            // The reply body is decoded with the same seed before JSON parsing.
            String constant = StringCodec.decodeWithSeed(replyString, requestSeed);
            return parseResult(constant, new TypeReference<StateResult<SuitableHostResult>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public final StateResult<VersionInfo> getLatestUiVersion() {
        Map<String, String> parameter = new GetRemoteVersionParameter().toHttpParameters();
        // Only the UI check adds the application model to the shared version parameters;
        // getVciVersions sends them unchanged.
        parameter.put("model", DeviceInfo.getApplicationModel(AppContext.getContext()));
        return this.requestWithSeed("dev/ui", parameter, new TypeReference<StateResult<VersionInfo>>() {
        }, true, TimeoutLevel.FAST);
    }

    public final StateResult<List<VciVersionInfo>> getVciVersions() {
        Map<String, String> parameter = new GetRemoteVersionParameter().toHttpParameters();
        return this.requestWithSeed("dev/vci", parameter, new TypeReference<StateResult<List<VciVersionInfo>>>() {
        }, true, TimeoutLevel.FAST);
    }

    public final StateResult<String> getLatestProfileRes(String version) {
        var linkedHashMap = new HashMap<String, String>();
        // The version argument is sent under the key "code".
        linkedHashMap.put("code", version);
        return this.requestEncrypted("profile/latestres", linkedHashMap, new TypeReference<StateResult<String>>() {
        });
    }

}
