/*
 * OSS access authorization: a URL, the full file path (key "FullPath") and request headers as
 * name/value pairs. getHeaders turns those pairs into a map.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ArrayUtil;

import java.util.HashMap;
import java.util.Map;

public class GetOSSAuthorizeResult extends BaseResult {
    public String Url;
    @JSONField(name = "FullPath")
    public String OSSFilePath;
    public OSSRequestHeader[] Headers;

    /**
     * Returns null, not an empty map, when Headers is null or empty, and skips null entries. A
     * repeated Name keeps its last Value, e.g. [{A,1},{A,2}] yields {A=2}. The annotation keeps it
     * out of JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, String> getHeaders() {           // 已按键值对的方式解析写入提供使用用
        if (ArrayUtil.isNullOrEmpty(Headers)) {
            return null;
        }

        Map<String, String> headerMap = new HashMap<>();
        for (OSSRequestHeader header : Headers) {
            if (header == null) {
                continue;
            }

            headerMap.put(header.Name, header.Value);
        }

        return headerMap;
    }

    public static class OSSRequestHeader {
        public String Name;
        public String Value;
    }
}
