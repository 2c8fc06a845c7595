/*
 * Asks the product service for the latest version of two resources through one encrypted endpoint,
 * vsearch/latestres.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.VersionInfo;

import java.util.HashMap;

import widget.StringCodec;

public final class ProductSvc extends JsonCloudService {

    @Override
    public final String getBaseUrl() {
        return "http://product.vendor.example/vsearch/";
    }

    public ProductSvc() {
        super("/productsvc", 1);
    }

    /**
     * The two methods differ only in the code inside the JSON, VSEARCH_DB here and VINCODE_RC
     * below; the JSON is passed through StringCodec.encodeParameter and sent as the single
     * parameters field.
     */
    public final StateResult<VersionInfo> getVsearchDbVersion() {
        var linkedHashMap = new HashMap<String, String>();
        linkedHashMap.put("parameters", StringCodec.encodeParameter("{\"code\":\"VSEARCH_DB\"}"));
        return this.requestEncrypted("vsearch/latestres", linkedHashMap, new TypeReference<StateResult<VersionInfo>>() {
        });
    }

    public final StateResult<VersionInfo> getVincodeRcVersion() {
        var linkedHashMap = new HashMap<String, String>();
        linkedHashMap.put("parameters", StringCodec.encodeParameter("{\"code\":\"VINCODE_RC\"}"));
        return this.requestEncrypted("vsearch/latestres", linkedHashMap, new TypeReference<StateResult<VersionInfo>>() {
        });
    }

}
