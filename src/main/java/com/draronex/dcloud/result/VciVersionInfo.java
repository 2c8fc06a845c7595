package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One VCI firmware entry of dev/vci: the bin file's URL and MD5, the VCI type it is for and the
 * address it is written at. The names on the getters and setters are the JSON keys.
 */
public class VciVersionInfo extends BaseResult {
    private String code;
    private String url;
    private String md5;
    private int vciType;
    private int vciStartAddress;
    private boolean encry;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @JSONField(name = "vciType")
    public int getVCIType() {
        return vciType;
    }

    @JSONField(name = "vciType")
    public void setVCIType(int vciType) {
        this.vciType = vciType;
    }

    @JSONField(name = "vciStartAddress")
    public int getVCIStartAddress() {
        return vciStartAddress;
    }

    @JSONField(name = "vciStartAddress")
    public void setVCIStartAddress(int vciStartAddress) {
        this.vciStartAddress = vciStartAddress;
    }

    /**
     * True when the firmware of this VCI type is stored encrypted.
     */
    public boolean isEncry() {
        return encry;
    }

    public void setEncry(boolean encry) {
        this.encry = encry;
    }
}
