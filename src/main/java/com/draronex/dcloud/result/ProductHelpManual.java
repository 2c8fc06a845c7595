/*
 * Help-manual record bound from capitalized JSON keys by fastjson.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class ProductHelpManual {

    @JSONField(name = "Desc")
    public String desc;

    @JSONField(name = "Version")
    public String version;

    /**
     * The wire key FullUrl lands in downloadUrl, so the field name and the key differ.
     */
    @JSONField(name = "FullUrl")
    public String downloadUrl;

    @JSONField(name = "FileName")
    public String filename;

    @JSONField(name = "LanguageCode")
    public String languageCode;

}
