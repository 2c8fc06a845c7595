/*
 * Packs one business backup record into a uniform storage row. Each constructor takes one record
 * type and calls buildBackupData, which copies the record's unique key into Guid and gzips its
 * toString() text into BusinessData. It then sets a fixed BusinessType tag and a CreateTime.
 * CreateTime comes from the record's own time where one is available and otherwise from the
 * current clock. None of the constructors shown sets BackupTime or TryTimes, so both stay at zero.
 */
package com.draronex.appcore.backup;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.diagnosis.DiagBizBackups;
import com.draronex.appcore.backup.diagnosis.event.DiagEventBackups;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackups;
import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.appcore.backup.diagnosis.report.DiagReportBackups;
import com.draronex.appcore.backup.vin.UnknownVinBackups;
import com.draronex.diagnostic.framework.FormatUtils;

import backup.BackupRecord;

import app.archive.ArchiveUtils;

import java.text.SimpleDateFormat;

/**
 * 备份数据单元：多种业务类型的备份实体数据
 */
public class BackupsEntry {
  public long BackupTime;

  public int BackupState = 0;

  public int TryTimes;

  /**
   * 业务类型
   */
  public String BusinessType;

  public long CreateTime;

  public String Guid;

  public byte[] BusinessData;

  public BackupsEntry() {
    super();
  }

  /**
   * 诊断业务数据{@link DiagBizBackups}实体
   */
  public BackupsEntry(DiagBizBackups bkp) {
    this();
    buildBackupData(bkp);
    this.BusinessType = "DIAG_DATA";
    this.CreateTime = bkp.generationTime;
  }

  /**
   * 诊断事件{@link DiagEventBackups}业务数据实体
   */
  public BackupsEntry(DiagEventBackups bkp) {
    this();
    buildBackupData(bkp);
    this.BackupState = 0;
    this.BusinessType = "DIAG_EVENTS";
    this.CreateTime = System.currentTimeMillis();
  }

  /**
   * 诊断日志{@link DiagLogBackups}业务数据实体
   */
  public BackupsEntry(DiagLogBackups bkp) {
    this();
    // Diagnostic log entries start with state -1, while the other constructors leave it at 0. It
    // is set before buildBackupData, which does not change it.
    this.BackupState = -1;
    buildBackupData(bkp);
    this.BusinessType = "DIAG_LOG";
    this.CreateTime = System.currentTimeMillis();
  }

  /**
   * 诊断报告{@link DiagReportBackups}业务数据实体
   */
  public BackupsEntry(DiagReportBackups bkp) {
    this();
    buildBackupData(bkp);
    this.BusinessType = "DIAG_RPT";
    // 拿到诊断报告的诊断完成时间
    try {
      // A null anywhere along report.master.time throws NullPointerException, and the catch then
      // uses the current time instead.
      this.CreateTime = bkp.report.master.time.getTime();
    } catch (NullPointerException e) {
      this.CreateTime = System.currentTimeMillis();
    }
  }

  /**
   * 防盗诊断日志{@link IMMODiagLogBackups}业务数据实体
   */
  public BackupsEntry(IMMODiagLogBackups bkp) {
    this();
    buildBackupData(bkp);
    this.BusinessType = "IMMO_LOG";
    // 拿到Log的操作时间
    try {
      SimpleDateFormat format = FormatUtils.getSimpleDateFormat();
      // SimpleDateFormat is not thread-safe, so parsing holds the formatter's monitor. A parse
      // error or a null operation time is caught below and the current time is used instead.
      synchronized (format) {
        this.CreateTime = format.parse(bkp.immoDiagLog.operationTime).getTime();
      }
    } catch (Exception e) {
      this.CreateTime = System.currentTimeMillis();
    }
  }

  /**
   * 未知VIN码的记录{@link UnknownVinBackups}实体
   */
  public BackupsEntry(UnknownVinBackups bkp) {
    this();
    buildBackupData(bkp);
    this.BusinessType = "UNK_VIN";
    this.CreateTime = bkp.RecordTime;
  }

  /**
   * Marked so fastjson ignores it in both serialization and deserialization.
   */
  @JSONField(deserialize = false, serialize = false)
  public void buildBackupData(BackupRecord bkp) {
    this.Guid = bkp.getUniqueKey();
    this.BusinessData = ArchiveUtils.compressForGzip(bkp.toString());
  }
}
