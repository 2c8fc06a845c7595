/*
 * Reports the current session ID and user culture, taken from the diagnosis context's session, as
 * a JSON object with the keys sessionId and cultureInfo.
 */
package com.draronex.appcore.diagnosis.biz.get;

import app.update.SessionManager;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import java.util.HashMap;
import java.util.Map;

import json.JsonUtil;

import diag.log.DiagLog;

/**
 * Get the session parameters
 */
public class GetSessionParameter
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    String sessionId = "";
    String culture = "";
    // A null context or session still produces a reply, with both values as empty strings.
    if (context != null && context.session != null)
    {
      SessionManager sessionManager = context.session.loginManager;
      sessionId = sessionManager != null ? sessionManager.getSessionID() : "";
      // A missing login manager or user profile each fall back to an empty string on their own.
      culture = context.session.getUserProfile() != null ? context.session.getUserProfile().getCulture() : "";

    }
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("sessionId", sessionId);
    map.put("cultureInfo", culture);

    String jsonStr = JsonUtil.toJSONString(map);
    DiagLog.debug("%s FK.GET_SESSION_PARAMETER.JSON: %s", "CALL_APP_SERVICE", jsonStr);
    return jsonStr;
  }
}
