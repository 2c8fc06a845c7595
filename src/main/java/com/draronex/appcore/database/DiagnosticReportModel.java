/*
 * Row model for a stored diagnostic report, held in public fields. Several fields carry fastjson
 * names that differ from their Java names. The model can be turned into a positional value array
 * for a database write, where empty strings become null. It can also become a backup index entry
 * or a field-by-field copy.
 */
package com.draronex.appcore.database;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.report.ReportRemark;

import java.util.Date;

import app.quaretro.ReportConstants;

public class DiagnosticReportModel extends ReportConstants {

    public int reportId;

    /**
     * JSON uses the key rep_guid, so renaming only the Java field keeps the same JSON key.
     */
    @JSONField(name = "rep_guid")
    public String reportGuid;

    public String reportName;

    public String category;

    public String reportPDFName;

    public String reportPDFMD5;

    public String reportPDFBasis;

    public Date time;

    public boolean synced;

    public String state;

    public String vehicleName;

    public String vehicleModel;

    public String vehicleNumber;

    public String vehicleVin;

    public String remarks;
    /**
     * remarkList is neither written by convert2ContentValues nor carried over by copy.
     */
    public ReportRemark[] remarkList;

    public int duration;

    // 扫描路径
    public String diagPath;

    public Long vehSysId;

    @JSONField(name = "pack_id")
    public String packageId;

    @JSONField(name = "pack_ver")
    public String packageVersion;

    @JSONField(name = "packagename")
    public String packageName;

    public String tpmsRunParam;

    public byte[] content;
    @JSONField(name = "app_ver")
    public String appVersion;

    @JSONField(name = "ui_ver")
    public String uiVersion;

    public String model;

    @JSONField(name = "trace_file")
    public String traceFile;

    @JSONField(name = "trace_guid")
    public String traceGuid;


    public String customName;
    public String customPhone;
    public String customEmail;

    public DiagnosticReportModel() {
    }

    /**
     * 获取对应的报告索引
     *
     * @param diagnosticReportModel
     * @return
     */
    public BackupsEntry convert2BackupsEntry(DiagnosticReportModel diagnosticReportModel) {
        // Reads from the argument, not from this instance. The argument's time must be non-null,
        // because getTime is called on it directly.
        BackupsEntry entry = new BackupsEntry();
        entry.Guid = diagnosticReportModel.reportGuid;
        entry.CreateTime = diagnosticReportModel.time.getTime();
        return entry;
    }


    /**
     * 空字符串转为null
     *
     * @param source
     * @return
     */
    @JSONField(serialize = false, deserialize = false)
    private String processContentValue(String source, boolean escape) {
        String value = source;

        if (TextUtils.isEmpty(value))
            value = null;

        return value;
    }

    @JSONField(serialize = false, deserialize = false)
    public Object[] convert2ContentValues(int count) {
        Object[] values = new Object[count];
        values[0] = processContentValue(reportGuid, false);
        values[1] = processContentValue(reportName, true);
        values[2] = processContentValue(category, false);
        values[3] = processContentValue(reportPDFName, true);
        values[4] = processContentValue(reportPDFMD5, false);
        values[5] = processContentValue(reportPDFBasis, false);
        // A missing time is replaced by the current epoch milliseconds rather than stored as null.
        values[6] = time == null ? System.currentTimeMillis() : time.getTime();
        // The boolean is stored as 1 or 0.
        values[7] = synced ? 1 : 0;
        values[8] = processContentValue(state, false);
        values[9] = processContentValue(vehicleName, true);
        values[10] = processContentValue(vehicleModel, true);
        values[11] = processContentValue(vehicleVin, false);
        values[12] = processContentValue(vehicleNumber, true);
        values[13] = processContentValue(traceFile, false);
        values[14] = processContentValue(packageId, false);
        values[15] = processContentValue(packageName, false);
        values[16] = processContentValue(packageVersion, false);
        // duration, vehSysId and content skip the empty-to-null step: duration goes in as an int,
        // and vehSysId as a Long that may be null.
        values[17] = duration;
        values[18] = processContentValue(diagPath, true);
        values[19] = vehSysId;
        values[20] = processContentValue(tpmsRunParam, false);
        values[21] = processContentValue(appVersion, false);
        values[22] = processContentValue(uiVersion, false);
        values[23] = processContentValue(model, false);
        values[24] = processContentValue(customName, true);
        values[25] = processContentValue(customEmail, true);
        values[26] = processContentValue(customPhone, true);
        values[27] = content;


        return values;
    }

    @JSONField(serialize = false, deserialize = false)
    public DiagnosticReportModel copy() {
        DiagnosticReportModel source = new DiagnosticReportModel();
        source.reportId = reportId;
        source.reportGuid = reportGuid;
        source.reportName = reportName;
        source.category = category;
        source.reportPDFName = reportPDFName;
        source.reportPDFMD5 = reportPDFMD5;
        source.reportPDFBasis = reportPDFBasis;
        source.time = time;
        source.synced = synced;
        source.state = state;
        source.vehicleName = vehicleName;
        source.vehicleModel = vehicleModel;
        source.vehicleNumber = vehicleNumber;
        source.vehicleVin = vehicleVin;
        source.remarks = remarks;
        source.packageId = packageId;
        source.packageName = packageName;
        source.packageVersion = packageVersion;
        source.duration = duration;
        source.diagPath = diagPath;
        source.vehSysId = vehSysId;
        source.tpmsRunParam = tpmsRunParam;
        source.content = content;
        source.appVersion = appVersion;
        source.uiVersion = uiVersion;
        source.model = model;
        source.customName = customName;
        source.customPhone = customPhone;
        source.customEmail = customEmail;
        source.traceFile = traceFile;
        source.traceGuid = traceGuid;
        return source;
    }
}
