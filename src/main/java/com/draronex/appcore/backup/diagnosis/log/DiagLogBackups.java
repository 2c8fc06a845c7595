/*
 * A backup record for a diagnosis log file, keyed by the MD5 of its path. It carries the report
 * parameter and optional vehicle descriptors. The parameter can be built in two ways. The
 * three-argument constructor reads package details from the running diagnosis state and the
 * session settings. analyzeReportDiagnosticLogParameterByDiagLogPath instead parses them from the
 * path. Both set category "VINSCAN" when the package id is "LXH_VINSCAN" and "DIAGNOSE" otherwise.
 * Both stamp CreateTime at build time.
 */
package com.draronex.appcore.backup.diagnosis.log;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.dcloud.parameter.ReportDiagnosticLogParameter;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.FormatUtils;
import com.draronex.settings.SessionState;

import app.context.DraroNexContext;

import backup.BackupRecord;

import app.archive.FileUtils;

public class DiagLogBackups extends BackupRecord
{
	public String diagLogPath;
	public String diagLogType;
	public ReportDiagnosticLogParameter parameter;
	public String vehicleName;
	public String vehicleYear;
	public String vehicleModel;
	public String vehicleVin;

	private void analyzeReportDiagnosticLogParameter(final String guid)
	{
		this.parameter = new ReportDiagnosticLogParameter();
		this.parameter.Version = 1;

		// A null or empty guid falls back to the MD5 of diagLogPath, so diagLogPath must already
		// be assigned when this runs.
		this.parameter.Guid = (TextUtils.isEmpty(guid) ? this.getUniqueKey() : guid);
		this.parameter.SerialNo = DeviceInfo.getSerialNo();
		this.parameter.Model = DeviceInfo.getDeviceModel();

		final SessionState sessionState = DraroNexContext.instance.settings.state;
		this.parameter.AppVersion = sessionState.appVersion;
		this.parameter.UIVersion = sessionState.getAppVersionName();

		this.parameter.PackageId = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getApplicationId();
		this.parameter.PackageName = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getText();
		this.parameter.PackageVersion = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getVersionName();
		this.parameter.LogCategory = (TextUtils.equals(this.parameter.PackageId, "LXH_VINSCAN") ? "VINSCAN" : "DIAGNOSE");
		this.parameter.LogState = "NORMAL";
		this.parameter.LogPath = this.diagLogPath;

		this.parameter.CreateTime = FormatUtils.simpleDate();
	}

	public DiagLogBackups()
	{
		super();
	}

	/**
	 * The fields are assigned before the parameter is built, because the guid fallback and LogPath
	 * both read diagLogPath.
	 */
	public DiagLogBackups(final String diagLogPath, final String guid, final String diagLogType)
	{
		this.diagLogPath = diagLogPath;
		this.diagLogType = diagLogType;

		this.analyzeReportDiagnosticLogParameter(guid);
	}

	public void analyzeReportDiagnosticLogParameterByDiagLogPath()
	{
		this.parameter = new ReportDiagnosticLogParameter();
		this.parameter.Version = 1;

		// This calls BackupRecord's key rather than this class's path-MD5 override, so Guid may
		// differ from getUniqueKey.
		this.parameter.Guid = super.getUniqueKey();
		this.parameter.SerialNo = DeviceInfo.getSerialNo();
		this.parameter.Model = DeviceInfo.getDeviceModel();
		this.parameter.AppVersion = AppUtils.getVersionName();
		this.parameter.UIVersion = "";

		// indexOf must be greater than 0, so a path that begins with "traces" is not parsed.
		// Without a match PackageId stays null, and the category becomes "DIAGNOSE".
		if (!TextUtils.isEmpty(this.diagLogPath) && this.diagLogPath.indexOf("traces") > 0)
		{
			// The folder after "traces/" is named "<packageId>-<version>"
			final String diagAppKey = this.diagLogPath.substring(this.diagLogPath.indexOf("traces") + 6 + 1, this.diagLogPath.lastIndexOf("/"));
			// Example: for "/x/traces/ABC-1.2/log.txt", "traces" starts at 3, so the substring
			// runs from 10 to the last slash at 17, giving "ABC-1.2". That yields id and name
			// "ABC" and version "1.2". A folder name with no "-" makes index 1 throw.
			this.parameter.PackageId = diagAppKey.split("-")[0];
			this.parameter.PackageName = diagAppKey.split("-")[0];
			this.parameter.PackageVersion = diagAppKey.split("-")[1];
		}
		this.parameter.LogCategory = (TextUtils.equals(this.parameter.PackageId, "LXH_VINSCAN") ? "VINSCAN" : "DIAGNOSE");
		this.parameter.LogState = "NORMAL";
		this.parameter.LogPath = this.diagLogPath;

		this.parameter.CreateTime = FormatUtils.simpleDate();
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
		return FileUtils.getMD5FromString(this.diagLogPath);
	}

	@JSONField(serialize = false, deserialize = false)
	public String getVehicleInfo()
	{
		// Joins the non-empty values among name, year and model with " | ". For example, "Civic",
		// "" and "EX" give "Civic | EX", and all empty gives "". vehicleVin is never included.
		final StringBuilder vehicleInfo = new StringBuilder();
		boolean hasItem = false;
		if (!TextUtils.isEmpty(this.vehicleName))
		{
			vehicleInfo.append(this.vehicleName);
			hasItem = true;
		}
		if (!TextUtils.isEmpty(this.vehicleYear))
		{
			if (hasItem)
			{
				vehicleInfo.append(" | ");
			}
			vehicleInfo.append(this.vehicleYear);
			hasItem = true;
		}
		if (!TextUtils.isEmpty(this.vehicleModel))
		{
			if (hasItem)
			{
				vehicleInfo.append(" | ");
			}
			vehicleInfo.append(this.vehicleModel);
		}
		return vehicleInfo.toString();
	}
}
