/*
 * Backup record for a batch of diagnostic events stored under diagEventPath. The constructor sets
 * the path and the event GUIDs before it pre-builds the upload parameter, because the parameter
 * copies the path. The unique key is the MD5 of diagEventPath. DiagEventRemover computes the same
 * value to delete the matching backup row.
 */
package com.draronex.appcore.backup.diagnosis.event;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.util.LinkedList;

import backup.BackupRecord;

import app.archive.FileUtils;

public class DiagEventBackups extends BackupRecord {

  public LinkedList<String> diagEventGuids;

  public String diagEventPath;

  public ReportDiagnosticEventParameter parameter;

  public DiagEventBackups() {
    super();
  }

  public DiagEventBackups(String msgGuid, String diagEventPath, LinkedList<String> diagEventGuids) {
    super();
    this.diagEventPath = diagEventPath;
    this.diagEventGuids = diagEventGuids;
    analyzeReportDiagnosticEventParameter(msgGuid);
  }

  private void analyzeReportDiagnosticEventParameter(String msgGuid) {
    // 预分析上传参数
    this.parameter = new ReportDiagnosticEventParameter();

    this.parameter.Version = 1;
    this.parameter.Guid = msgGuid;
    this.parameter.EventPath = this.diagEventPath;
    this.parameter.SerialNo = DeviceInfo.getSerialNo();
    this.parameter.DeviceModel = DeviceInfo.getDeviceModel();
    // This timestamp records when the record was built, not when the parameter is later sent.
    this.parameter.Timestamp = System.currentTimeMillis();
  }

  @Override
  public BackupsEntry convert2BackupData() {
    return new BackupsEntry(this);
  }

  @Override
  @JSONField(serialize = false, deserialize = false)
  public String getUniqueKey() {
    return FileUtils.getMD5FromString(this.diagEventPath);
  }
}
