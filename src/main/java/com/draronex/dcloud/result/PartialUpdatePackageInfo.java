/*
 * Holds one partial-update package record parsed from JSON by fastjson. Each private field is
 * bound to a capitalized wire key through @JSONField and is exposed by a plain getter and setter.
 * Every value is kept as a String, including sizes, times and the checksum, so any numeric or date
 * handling is left to callers. The record carries an origin and a destination version, each with
 * its own index URL, alongside a full URL and a plain URL.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class PartialUpdatePackageInfo extends BaseResult {

    @JSONField(name = "Category")
    private String category;

    @JSONField(name = "CreatedTime")
    private String createdTime;

    @JSONField(name = "Culture")
    private String culture;

    @JSONField(name = "DestIndexUrl")
    private String destIndexUrl;

    @JSONField(name = "DestVersion")
    private String destVersion;

    /**
     * Stored as text rather than a number, so a caller computing sizes must parse it and cope with
     * null or non-numeric values.
     */
    @JSONField(name = "FileSize")
    private String fileSize;

    @JSONField(name = "FullUrl")
    private String fullUrl;

    @JSONField(name = "Id")
    private String id;

    /**
     * The explicit name ties this field to the wire key MD5, while the accessors keep the field's
     * own spelling and are therefore getmD5 and setmD5.
     */
    @JSONField(name = "MD5")
    private String mD5;

    @JSONField(name = "Name")
    private String name;

    /**
     * Origin side of the update, paired with DestIndexUrl and DestVersion above; nothing in this
     * class checks that the two versions differ or are ordered.
     */
    @JSONField(name = "OriginIndexUrl")
    private String originIndexUrl;

    @JSONField(name = "OriginVersion")
    private String originVersion;

    @JSONField(name = "PackageCode")
    private String packageCode;

    @JSONField(name = "Status")
    private String status;

    /**
     * Like CreatedTime, this is a raw string; this class neither enforces nor parses any date
     * format.
     */
    @JSONField(name = "UpdatedTime")
    private String updatedTime;

    @JSONField(name = "Url")
    private String url;

    public String getCategory() {
        return category;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getCulture() {
        return culture;
    }

    public String getDestIndexUrl() {
        return destIndexUrl;
    }

    public String getDestVersion() {
        return destVersion;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginIndexUrl() {
        return originIndexUrl;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getUrl() {
        return url;
    }

    public String getmD5() {
        return mD5;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public void setDestIndexUrl(String destIndexUrl) {
        this.destIndexUrl = destIndexUrl;
    }

    public void setDestVersion(String destVersion) {
        this.destVersion = destVersion;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginIndexUrl(String originIndexUrl) {
        this.originIndexUrl = originIndexUrl;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = packageCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }
}
