package com.draronex.dcloud.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the storage key a local file is uploaded to; url is the file path relative to the user
 * data dir.
 */
public class GetUploadUrlParameter extends BaseParameter {
    public String url;
    public String source;

    /**
     * Null fields are stored as null map values.
     */
    public Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        params.put("source", source);
        return params;
    }
}
