/*
 * Holds the state of one firmware item: its current and new version strings, a numeric boot
 * version, where the new image comes from, and a cache timestamp. Getters marked with JSONField
 * serialize=false and deserialize=false are derived values that fastjson leaves out of the JSON.
 */
package com.peldatix.biz;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import camera.util.DiagnosisPaths;

public class FirmwareInfo {
    /**
     * Predefined firmware names, kept next to the free-form name field.
     */
    public static final String NAME_4_VCI_ESP_BIN = "VCI_ESP_BIN";
    public static final String NAME_4_PAD_ESP_BIN = "PAD_ESP_BIN";
    public String serialNo;
    public String name;
    public String curVersion;

    public String newVersion;
    public String newFilePath;
    /**
     * Values of 0 or less count as no boot version; see getBootVersion and isEmpty.
     */
    public int bootVersion;

    public static final int EMBEDDED = 0;
    public static final int EXTERNAL = 1;
    /**
     * Expected to be EMBEDDED or EXTERNAL; any other value makes both isEmbeddedFileSource and
     * isExternalFileSource return false.
     */
    public int newFileSource = EMBEDDED; // 0,1

    public long cacheTime;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCurVersion() {
        return curVersion;
    }

    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getNewFilePath() {
        return newFilePath;
    }

    public void setNewFilePath(String newFilePath) {
        this.newFilePath = newFilePath;
    }

    public String getBootVersion() {
        // Returns "" for 0 or negative values, otherwise the text that
        // DiagnosisPaths.formatVersion produces; getBootVersionCode gives the raw int.
        return bootVersion <= 0 ? "" : DiagnosisPaths.formatVersion(bootVersion);
    }

    @JSONField(serialize = false, deserialize = false)
    public int getBootVersionCode() {
        return bootVersion;
    }

    public void setBootVersion(int bootVersion) {
        this.bootVersion = bootVersion;
    }

    public int getNewFileSource() {
        return this.newFileSource;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isEmbeddedFileSource() {
        return this.newFileSource == EMBEDDED;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isExternalFileSource() {
        return this.newFileSource == EXTERNAL;
    }

    public void setNewFileSource(int newFileSource) {
        this.newFileSource = newFileSource;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isEmpty() {
        // A missing name, or the literal name "VCI00", counts as empty regardless of the other
        // fields.
        if (TextUtils.isEmpty(this.name) || TextUtils.equals(this.name, "VCI00")) {
            return true;
        }
        // Every other field must be set as well. For example, name "VCI_ESP_BIN", curVersion "12",
        // newVersion "13", bootVersion 5 and source EMBEDDED is not empty, but the same values
        // with source EXTERNAL and no newFilePath are empty.
        return TextUtils.isEmpty(this.curVersion)
                || TextUtils.isEmpty(this.newVersion)
                || this.bootVersion <= 0
                || (this.isExternalFileSource() && TextUtils.isEmpty(this.newFilePath));
    }

    @JSONField(serialize = false, deserialize = false)
    public int getVciVersionCode() {
        try {
            // Parses curVersion as a decimal int. "12" gives 12, while null, "" and a non-integer
            // such as "1.2" (which throws NumberFormatException) all give 0.
            return !TextUtils.isEmpty(this.curVersion) ? Integer.parseInt(this.curVersion) : 0;
        } catch (NumberFormatException e) {
        }
        return 0;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isCacheExpired() {
        // Returns false no matter what cacheTime holds.
        return false;
    }
}
