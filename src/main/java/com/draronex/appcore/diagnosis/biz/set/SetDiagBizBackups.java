/*
 * Validates a request to back up a local diagnosis data file to OSS, fills in a default remote
 * path when none is given, and hands the job to StoragePaths. Every outcome is returned as a JSON
 * StateResult: 10001 for bad input or any exception, 10002 for a missing file, 10003 for an
 * absolute OSS path, and otherwise the code from submitBackup.
 */
package com.draronex.appcore.diagnosis.biz.set;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.diagnosis.DiagBizBackups;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.dcloud.result.StateResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import storage.StoragePaths;

import diag.log.DiagLog;

/**
 * File backup of diagnosis business data to OSS
 */
public class SetDiagBizBackups
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    if (!CallAppServiceBiz
        .isInputValid(input.body.children, "busType", "busSourceId", "storageType", "storagePath", "storagePath4OSS",
            "extraInfo"))
    {
      DiagLog.errorAlways("%s FK.SET_BE_SYNC_DATA.Error: input invalid.", "CALL_APP_SERVICE");
      return retResult(10001);
    }

    try
    {
      DiagBizBackups busFuncBackup = new DiagBizBackups(input.body.children);
      // delayedBackup defaults to true when absent, and any integer other than 1 turns it off. A
      // non-Integer value throws and ends in code 10001.
      boolean delayedBackup = input.body.children.get("delayedBackup") == null || ((Integer) input.body.children
          .get("delayedBackup")).intValue() == 1;
      File file = new File(busFuncBackup.storagePath);
      if (!file.exists() || !file.isFile())
      {
        DiagLog.errorAlways("%s FK.SET_BE_SYNC_DATA.Error: Data file is invalid.", "CALL_APP_SERVICE");
        return retResult(10002);
      }

      String outputFilename = file.getName();
      if (TextUtils.isEmpty(busFuncBackup.ossStoragePath))
      {
        // For example, source ID 42 and a local file ending in data.zip give
        // Diagnose/BusfuncDefine/Upload/42/<device serial>/data.zip. Only the file name is kept,
        // not its local directory.
        busFuncBackup.ossStoragePath = String
            .format(Locale.ENGLISH, "Diagnose/BusfuncDefine/Upload/%s/%s/%s", busFuncBackup.businessSourceId,
                DeviceInfo.getSerialNo(AppContext.getContext()), outputFilename);
      }
      else if (busFuncBackup.ossStoragePath.startsWith("/"))
      {
        // A supplied OSS path must be relative, so one with a leading slash is refused.
        DiagLog.errorAlways("%s FK.SET_BE_SYNC_DATA.Error: OSS storage path format invalid.", "CALL_APP_SERVICE");
        return retResult(10003);
      }

      int result = StoragePaths.submitBackup(busFuncBackup, delayedBackup);
      DiagLog.debugAlways("%s FK.SET_BE_SYNC_DATA.Result: %s", "CALL_APP_SERVICE", result);

      return retResult(result);
    }
    catch (Exception e)
    {
      DiagLog.errorAlways("%s FK.SET_BE_SYNC_DATA.Error: %s", "CALL_APP_SERVICE", e.getMessage());
    }
    // Reached only after an exception, since every path through the try returns.
    return retResult(10001);
  }

  private static final String retResult(int stateCode)
  {
    return JSON.toJSONString(new StateResult(stateCode));
  }
}
