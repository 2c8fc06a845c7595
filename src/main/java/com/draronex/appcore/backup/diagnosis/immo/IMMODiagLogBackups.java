/*
 * Wraps an IMMODiagLog as a backup record, together with the cloud report parameter built from it.
 * The one-argument constructor builds the parameter at once, while the no-argument one leaves both
 * fields null. The unique key is the MD5 of the log's guid, so backups of the same log share a
 * key.
 */
package com.draronex.appcore.backup.diagnosis.immo;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.dcloud.parameter.ReportDiagnosticLogParameter;

import backup.BackupRecord;

import app.archive.FileUtils;

public class IMMODiagLogBackups extends BackupRecord
{
	public IMMODiagLog immoDiagLog;
	public ReportDiagnosticLogParameter parameter;

	public IMMODiagLogBackups()
	{
		super();
	}

	public IMMODiagLogBackups(final IMMODiagLog immoDiagLog)
	{
		this();
		this.immoDiagLog = immoDiagLog;

		this.analyzeReportDiagnosticLogParameter();
	}

	/**
	 * Requires immoDiagLog to be non-null. Each call replaces the parameter with a fresh one, sets
	 * category "ImmoKey" and state "NORMAL", and puts the operation path into VehicleInfo.
	 */
	public void analyzeReportDiagnosticLogParameter()
	{
		this.parameter = new ReportDiagnosticLogParameter();
		this.parameter.Version = 1;
		this.parameter.Guid = this.immoDiagLog.guid;
		this.parameter.SerialNo = this.immoDiagLog.sno;
		this.parameter.Model = this.immoDiagLog.model;
		this.parameter.AppVersion = this.immoDiagLog.appVersion;
		this.parameter.UIVersion = this.immoDiagLog.uiVersion;

		this.parameter.PackageId = this.immoDiagLog.renneMexId;
		this.parameter.PackageName = this.immoDiagLog.renneMexName;
		this.parameter.PackageVersion = this.immoDiagLog.renneMexVersion;
		this.parameter.LogCategory = "ImmoKey";
		this.parameter.LogState = "NORMAL";

		this.parameter.CreateTime = this.immoDiagLog.operationTime;
		this.parameter.VehicleVIN = this.immoDiagLog.vinCode;
		this.parameter.VehicleInfo = this.immoDiagLog.operationPath;
	}

	@Override
	public BackupsEntry convert2BackupData()
	{
		return new BackupsEntry(this);
	}

	@JSONField(serialize = false, deserialize = false)
	@Override
	public String getUniqueKey()
	{
		// A null immoDiagLog makes this throw a NullPointerException.
		return FileUtils.getMD5FromString(this.immoDiagLog.guid);
	}
}
