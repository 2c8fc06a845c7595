package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class VinDetailMessage implements Serializable {
    public String title;
    public String text;
    public int flag;

    public String vin;
    public String scanPath;

    /**
     * Fields are inserted as they are held. A null title, text, vin or scanPath comes out as the
     * text null inside quotes. The builder is returned so callers can append more.
     */
    public StringBuilder toJsonStringBuilder() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{").append("\"title\":").append("\"");
        stringBuilder.append(title).append("\",").append("\"text\":").append("\"");
        stringBuilder.append(text).append("\",");

        stringBuilder.append("\"flag\":").append(flag).append(",");
        stringBuilder.append("\"vin\":").append("\"");

        stringBuilder.append(vin).append("\",");
        stringBuilder.append("\"scanPath\":").append("\"");
        stringBuilder.append(scanPath).append("\"}");
        return stringBuilder;
    }

    public String toJsonString() {
        return toJsonStringBuilder().toString();
    }
}
