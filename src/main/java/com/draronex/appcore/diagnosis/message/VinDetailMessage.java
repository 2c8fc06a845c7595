package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class VinDetailMessage implements Serializable {
    public String title;
    public String text;
    public int flag;

    public String vin;
    public String scanPath;

    /**
     * Fields are written as escaped JSON strings. A null title, text, vin or scanPath comes out as
     * the text null inside quotes. The builder is returned so callers can append more.
     */
    public StringBuilder toJsonStringBuilder() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("\"title\":");
        stringBuilder.append(JSON.toJSONString(String.valueOf(title))).append(",").append("\"text\":");
        stringBuilder.append(JSON.toJSONString(String.valueOf(text))).append(",");

        stringBuilder.append("\"flag\":").append(flag).append(",");
        stringBuilder.append("\"vin\":");

        stringBuilder.append(JSON.toJSONString(String.valueOf(vin))).append(",");
        stringBuilder.append("\"scanPath\":");
        stringBuilder.append(JSON.toJSONString(String.valueOf(scanPath))).append("}");
        return stringBuilder;
    }

    public String toJsonString() {
        return toJsonStringBuilder().toString();
    }
}
