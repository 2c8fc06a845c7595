/*
 * Version check result; the wire keys ver and url map to version and downloadUrl.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class VersionInfo extends BaseResult {

    @JSONField(name = "ver")
    public String version;

    @JSONField(name = "url")
    public String downloadUrl;
}
