/*
 * Static helpers that load the stored IMMO log list from a file cache, and that report a backup
 * online with a fallback to a local backup. The records directory path and the cache are static
 * and shared. They are created lazily by the first call to loadImmoDiagLogs.
 */
package com.draronex.appcore.backup.diagnosis.immo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.FileCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import widget.StringCodec;

import app.archive.FileUtils;

import diag.log.DiagLog;

public final class IMMODiagLogBackupsHelper
{
	public static String recordsDirPath;
	public static FileCache recordCache;

	public static List<IMMODiagLog> loadImmoDiagLogs()
	{
		// The first call builds the path, creates the directory and opens a cache capped at 150 MB
		// (150*1024*1024 bytes). The entry count is capped only at Integer.MAX_VALUE.
		if (IMMODiagLogBackupsHelper.recordCache == null)
		{
			final String filesDir = AppContext.getContext().getFilesDir().getPath();
			// The slash check avoids a doubled separator: "/data/files" and "/data/files/" both
			// yield "/data/files/Diagnosis/records".
			IMMODiagLogBackupsHelper.recordsDirPath = (filesDir.endsWith("/") ? (filesDir + "Diagnosis" + "/records") : (filesDir + "/" + "Diagnosis" + "/records"));
			FileUtils.createDir(IMMODiagLogBackupsHelper.recordsDirPath);
			IMMODiagLogBackupsHelper.recordCache = FileCache.get(new File(IMMODiagLogBackupsHelper.recordsDirPath), 150L * 1024 * 1024, Integer.MAX_VALUE);
		}
		final String recordStrings = IMMODiagLogBackupsHelper.recordCache.getAsString("ImmokeyRecords");
		// A missing or empty entry yields a new mutable empty list rather than null.
		if (TextUtils.isEmpty(recordStrings))
		{
			return new ArrayList<IMMODiagLog>();
		}
		final List<IMMODiagLog> records = JSON.parseObject(recordStrings, new TypeReference<List<IMMODiagLog>>()
		{
		});
		return records;
	}

	/**
	 * Returns 0 when the online report succeeds, and otherwise whatever saveBackup returns.
	 */
	public static int reportOrBackupImmoLog(final IMMODiagLogBackups data, final boolean wifiOnly)
	{
		if (StringCodec.canReportOnline())
		{
			// A backup built with the no-argument constructor has no parameter, so it is derived
			// here before reporting.
			if (data.parameter == null)
			{
				data.analyzeReportDiagnosticLogParameter();
			}
			if (StringCodec.isSuccess("BKP IMMO log", CloudServices.getInstance().getLogSvc().reportDiagnosticLog(data.parameter)))
			{
				DiagLog.infoAlways("%s success => %s", "BKP IMMO log", data.parameter.Guid);
				return 0;
			}
		}
		// This line is reached when online reporting is not allowed or when the report does not
		// succeed.
		final int backupSuc = StringCodec.saveBackup("BKP IMMO log", wifiOnly, data.convert2BackupData());
		return backupSuc;
	}
}
