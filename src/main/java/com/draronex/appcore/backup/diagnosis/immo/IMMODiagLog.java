/*
 * A serializable record of one IMMO diagnosis operation. The two-argument constructor takes a VIN
 * and an operation path and fills every other field from device info, the session settings, the
 * current diagnosis package info and the current time. The no-argument constructor leaves all
 * fields unset, for JSON readers. Identity rests only on guid. Each field carries a one-letter
 * alternate JSON name, and getNameFilter maps the same field names to those letters, so output
 * written through the filter uses short keys that can be parsed back.
 */
package com.draronex.appcore.backup.diagnosis.immo;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.NameFilter;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.TimestampFormatter;
import com.draronex.settings.SessionState;

import app.context.DraroNexContext;

import java.io.Serializable;
import java.util.UUID;

public class IMMODiagLog implements Serializable
{
	@JSONField(alternateNames = "a")
	public String guid;
	@JSONField(alternateNames = "b")
	public String operationPath;
	@JSONField(alternateNames = "c")
	public String renneMexId;
	@JSONField(alternateNames = "d")
	public String renneMexVersion;
	@JSONField(alternateNames = "e")
	public String vinCode;
	@JSONField(alternateNames = "f")
	public String operationTime;
	@JSONField(alternateNames = "g")
	public String appVersion;
	@JSONField(alternateNames = "h")
	public String uiVersion;
	@JSONField(alternateNames = "i")
	public String osVersion;
	@JSONField(alternateNames = "j")
	public String model;
	@JSONField(alternateNames = "k")
	public String sno;
	/**
	 * Only the value 1 counts as uploaded in isUploaded. The default 0, or any other value, means
	 * not uploaded; deleteFlag follows the same rule.
	 */
	@JSONField(alternateNames = "l")
	public short uploadFlag;
	@JSONField(alternateNames = "m")
	public short deleteFlag;
	@JSONField(alternateNames = "n")
	public String renneMexName;

	public IMMODiagLog(final String vinCode, final String operationPath)
	{
		super();
		this.vinCode = vinCode;
		this.operationPath = operationPath;
		// A random UUID makes every constructed log distinct under equals and hashCode.
		this.guid = UUID.randomUUID().toString();
		this.sno = DeviceInfo.getSerialNo(AppContext.getContext());
		this.model = DeviceInfo.getModel(AppContext.getContext());
		// These chained reads of global state need DraroNexContext.instance, its settings and the
		// diagnosis runner's packageInfo to be non-null. Otherwise construction throws a
		// NullPointerException.
		final SessionState sessionState = DraroNexContext.instance.settings.state;
		this.appVersion = sessionState.appVersion;
		this.uiVersion = sessionState.getAppVersionName();
		this.renneMexId = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getApplicationId();
		this.renneMexName = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getText();
		this.renneMexVersion = DraroNexContext.instance.diagnosisRunner.diagnosisState.packageInfo.getVersionName();
		this.osVersion = DeviceInfo.getOsVersionName();
		final TimestampFormatter formatter = TimestampFormatter.getInstance();
		formatter.ensureFormatter();
		final String operationTime = formatter.format(System.currentTimeMillis());
		this.operationTime = operationTime;
	}

	public IMMODiagLog()
	{
		super();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Because instanceof is used, subclass instances can also match. Two logs with null guids
		// compare equal, since TextUtils.equals treats two nulls as equal.
		if (obj == null || !(obj instanceof IMMODiagLog))
		{
			return false;
		}
		return TextUtils.equals(this.guid, ((IMMODiagLog) obj).guid);
	}

	@Override
	public int hashCode()
	{
		// This matches equals: a null guid hashes to 0, so logs that are equal share a hash.
		return this.guid == null ? 0 : this.guid.hashCode();
	}

	/**
	 * Excluding the derived flags from JSON keeps them from being written or read as extra keys.
	 */
	@JSONField(serialize = false, deserialize = false)
	public boolean isDeleted()
	{
		return this.deleteFlag == 1;
	}

	@JSONField(serialize = false, deserialize = false)
	public boolean isUploaded()
	{
		return this.uploadFlag == 1;
	}

	@JSONField(serialize = false, deserialize = false)
	public NameFilter getNameFilter()
	{
		// Each case must stay in step with the alternateNames annotation above. For example,
		// vinCode is written as "e" and read back through alternateNames "e". Names not listed
		// fall through to default and keep their full form.
		return (NameFilter) ((Object source, final String name, final Object value) ->
		{
			switch (name)
			{
				case "guid":
				{
					return "a";
				}
				case "operationPath":
				{
					return "b";
				}
				case "renneMexId":
				{
					return "c";
				}
				case "renneMexVersion":
				{
					return "d";
				}
				case "vinCode":
				{
					return "e";
				}
				case "operationTime":
				{
					return "f";
				}
				case "appVersion":
				{
					return "g";
				}
				case "uiVersion":
				{
					return "h";
				}
				case "osVersion":
				{
					return "i";
				}
				case "model":
				{
					return "j";
				}
				case "sno":
				{
					return "k";
				}
				case "uploadFlag":
				{
					return "l";
				}
				case "deleteFlag":
				{
					return "m";
				}
				case "renneMexName":
				{
					return "n";
				}
				default:
				{
					return name;
				}
			}
		});
	}
}
