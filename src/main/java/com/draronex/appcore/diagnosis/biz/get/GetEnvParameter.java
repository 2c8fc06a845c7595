/*
 * Builds a JSON snapshot of environment details for the diagnosis side: the configured domain, a
 * fixed camera flag and the current trace GUID. Every field is filled when an ENVParameter is
 * constructed, so each call reflects the settings and diagnosis state at that moment.
 */
package com.draronex.appcore.diagnosis.biz.get;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.settings.AppSettings;

import app.context.DraroNexContext;

import java.util.Map;

import json.JsonUtil;

import diag.log.DiagLog;

/**
 * Get the environment parameters
 */
public class GetEnvParameter
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    String jsonStr = new ENVParameter().toString();
    DiagLog.debug("%s FK.GET_ENV_PARAMETER.JSON: %s", "CALL_APP_SERVICE", jsonStr);
    return jsonStr;
  }

  public static class ENVParameter
  {
    public NETParameter net = new NETParameter();
    public PERIPHParameter peripheral = new PERIPHParameter();
    public DiagInfoParameter diagInfo = new DiagInfoParameter();

    @Override
    public String toString()
    {
      return JsonUtil.toJSONString(this);
    }
  }

  public static class NETParameter
  {
    public String domain = AppSettings.getDomain();
    /**
     * Region is left empty by this code and serializes as an empty string.
     */
    public String region = "";
  }

  public static class PERIPHParameter
  {
    public boolean camera = true;
  }

  public static class DiagInfoParameter
  {
    public String logGuid = "";

    public DiagInfoParameter()
    {
      String guid = "";
      // Walks the global app context to the running diagnosis state. A missing link, or a null
      // traceGuid, leaves logGuid as the empty string.
      DiagnosisContext context = DraroNexContext.instance != null && DraroNexContext.instance.diagnosisRunner != null
          ? DraroNexContext.instance.diagnosisRunner.diagnosisState : null;
      if (context != null && context.traceGuid != null) guid = context.traceGuid;
      logGuid = guid;
    }
  }
}
