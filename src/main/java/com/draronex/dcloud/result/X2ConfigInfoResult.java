/*
 * Descriptor of a config file, holding a URL and an MD5.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 属性配置文件
 */
public class X2ConfigInfoResult extends BaseResult {

    @JSONField(name = "Md5")
    public String md5;

    @JSONField(name = "Url")
    public String url;

    /**
     * True if either value is null or empty, so a URL with no md5 counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(url) || TextUtils.isEmpty(md5);
    }
}
