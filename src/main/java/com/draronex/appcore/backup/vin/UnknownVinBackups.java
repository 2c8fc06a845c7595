/*
 * Backup record of one VIN code and a database version, timestamped in epoch milliseconds when
 * built with both values. Its key joins VIN and version.
 */
package com.draronex.appcore.backup.vin;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;

import java.util.Locale;

import backup.BackupRecord;

/**
 * 用于记录未知的VIN码
 */
public class UnknownVinBackups extends BackupRecord {

    public String VINCode;

    public long RecordTime;

    public String DBVersion;


    public UnknownVinBackups() {

    }

    public UnknownVinBackups(String vinCode, String dbVersion) {
        VINCode = vinCode;
        RecordTime = System.currentTimeMillis();
        DBVersion = dbVersion;
    }


    @Override
    @JSONField(serialize = false, deserialize = false)
    public BackupsEntry convert2BackupData() {
        BackupsEntry entry = new BackupsEntry(this);
        return entry;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public String getUniqueKey() {
        // The key is "VIN|version", e.g. VIN "ABC" with version "2" gives "ABC|2"; a null part is
        // written as "null" by String.format.
        return String.format(Locale.ENGLISH, "%s|%s", VINCode, DBVersion);
    }
}
