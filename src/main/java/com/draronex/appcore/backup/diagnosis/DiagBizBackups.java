/*
 * Holds one generic diagnosis business record and converts itself into a DIAG_DATA BackupsEntry,
 * whose CreateTime is taken from generationTime. The map constructor copies only non-null values,
 * so defaults stay in place for missing keys, and it sets generationTime from the clock last.
 */
package com.draronex.appcore.backup.diagnosis;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;

import java.util.Map;

import backup.BackupRecord;

/**
 * 诊断业务数据备份实体类
 */
public class DiagBizBackups extends BackupRecord {

  /**
   * 是否允许延迟备份
   */
  public int allowDelayedBackup = 1;

  /**
   * 标志该报告是否已经上传
   */
  public boolean isUploaded;

  @JSONField(name = "busType")
  public String businessType;

  @JSONField(name = "busSourceId")
  public String businessSourceId;

  public int storageType;

  public String storagePath;

  public String ossStoragePath;

  public String extraInfo;

  public long generationTime;

  public DiagBizBackups() {
    super();
  }

  public DiagBizBackups(Map<String, Object> params) {
    super();
    // 所有参数都支持null判断，为null时保留默认值
    if (params.get("busType") != null) this.businessType = (String) params.get("busType");
    if (params.get("busSourceId") != null) this.businessSourceId = (String) params.get("busSourceId");
    // The cast unboxes an Integer. A value of any other type throws ClassCastException rather than
    // keeping the default.
    if (params.get("storageType") != null) this.storageType = (int) params.get("storageType");
    if (params.get("storagePath") != null) this.storagePath = (String) params.get("storagePath");
    // This value is read from the key storagePath4OSS. The other keys match either the field name
    // or its JSON name.
    if (params.get("storagePath4OSS") != null) this.ossStoragePath = (String) params.get("storagePath4OSS");
    if (params.get("extraInfo") != null) this.extraInfo = (String) params.get("extraInfo");
    // 最后标志生成时间
    this.generationTime = System.currentTimeMillis();
  }

  /**
   * 转换成 BackupsEntry
   */
  @Override
  public BackupsEntry convert2BackupData() {
    return new BackupsEntry(this);
  }
}
