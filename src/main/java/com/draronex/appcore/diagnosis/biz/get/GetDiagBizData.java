/*
 * Looks up stored business data entries and returns them as a JSON array string, or returns null
 * on invalid input or on any parse or query exception.
 */
package com.draronex.appcore.diagnosis.biz.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import app.quaretro.BizDataEntry;
import app.quaretro.BizDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import diag.log.DiagLog;

/**
 * Get business data
 */
public class GetDiagBizData
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    if (!CallAppServiceBiz.isInputValid(input.body.children, "business"))
    {
      DiagLog.errorAlways("%s FK.GET_DIAG_BIZ_DATA.Error: input invalid.", "CALL_APP_SERVICE");
      return null;
    }

    String json = JSON.toJSONString(input.body.children);
    List<BizDataEntry> bizDataEntries = new ArrayList<BizDataEntry>();
    try
    {
      // The children map is round-tripped through JSON so fastjson can bind it to a BizDataEntry.
      // That entry's type, key and account flag then select rows from the shared BizDataStore
      // singleton.
      BizDataEntry bizDataEntry = JSON.parseObject(json, new TypeReference<BizDataEntry>()
      {
      });
      if (bizDataEntry != null)
      {
        bizDataEntries = BizDataStore.InstanceHolder.INSTANCE
            .queryEntries(bizDataEntry.bizType, bizDataEntry.bizKey, bizDataEntry.isAccountData);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      DiagLog.errorAlways("%s FK.GET_DIAG_BIZ_DATA.Error: json parse error.", "CALL_APP_SERVICE");
      return null;
    }

    // When parsing yields null the list stays empty, so the reply is "[]" rather than null.
    return JSON.toJSONString(bizDataEntries);
  }
}
