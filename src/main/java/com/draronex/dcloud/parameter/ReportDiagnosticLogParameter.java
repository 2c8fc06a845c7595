/*
 * Diagnostic log report whose JSON keys are short names such as sno and rep_guid.
 * convertCompressParameters first rewrites LogCategory to the server's category name, then gzips
 * the object's toString() text, hex-encodes the bytes and returns it under "parameters" next to
 * "compress" = "1".
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import app.archive.ArchiveUtils;

public class ReportDiagnosticLogParameter extends BaseParameter {
    @JSONField(name = "sno")
    public String SerialNo; //机身号
    @JSONField(name = "rep_guid")
    public String Guid;
    @JSONField(name = "app_ver")
    public String AppVersion;
    @JSONField(name = "packagename")
    public String PackageName;
    @JSONField(name = "pack_ver")
    public String PackageVersion;
    /**
     * This field has no JSONField name, so it keeps its Java name Version in JSON.
     */
    public int Version;
    @JSONField(name = "category")
    public String LogCategory;
    @JSONField(name = "state")
    public String LogState;
    @JSONField(name = "trace_file")
    public String LogPath;
    @JSONField(name = "ui_ver")
    public String UIVersion;
    @JSONField(name = "time")
    public String CreateTime;
    @JSONField(name = "vehicle")
    public String VehicleInfo;
    @JSONField(name = "pack_id")
    public String PackageId; //包ID
    @JSONField(name = "model")
    public String Model;

    @JSONField(name = "vin")
    public String VehicleVIN; //车辆识别代码

    /**
     * Builds the form map that is sent. Calling it changes this object, because convertLogCategory
     * rewrites LogCategory in place.
     */
    @JSONField(deserialize = false, serialize = false)
    public Map<String, String> convertCompressParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("parameters", compressRequestParameters());
        params.put("compress", "1");
        return params;
    }

    /**
     * Order of steps: rename the category, take toString(), gzip that text, then write the
     * compressed bytes as a hex string.
     */
    @JSONField(deserialize = false, serialize = false)
    private String compressRequestParameters() {
        return CommonUtils.byteArrayToHexString(ArchiveUtils.compressForGzip(convertLogCategory().toString()));
    }

    /**
     * LogCategory must not be null, because a switch on a null String throws NullPointerException.
     * Example: "DiagLog" becomes "DIAGNOSE". Values that are not listed stay as they are, and so
     * does an already renamed value, so calling this twice gives the same result.
     */
    @JSONField(deserialize = false, serialize = false)
    private ReportDiagnosticLogParameter convertLogCategory() {
        String category = null;
        switch (this.LogCategory) {
            case "VinScanLog":
                category = "LXH_VINSCAN";
                break;
            case "DiagLog":
                category = "DIAGNOSE";
                break;
            case "XDiagLog":
                category = "DSERVER";
                break;
        }
        if (category != null) LogCategory = category;
        return this;
    }
}
