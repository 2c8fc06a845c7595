/*
 * Stores a recording duration from the request into the static SvgComponentFunction.csvSequence
 * field. It returns "" on success and null on invalid input or a bad value.
 */
package com.draronex.appcore.diagnosis.biz.set;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.SvgComponentFunction;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import java.util.Map;

import diag.log.DiagLog;

/**
 * Modify recording time
 */
public class SetSVGRecordDuration
{
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    if (!CallAppServiceBiz.isInputValid(input.body.children, "recordSecond"))
    {
      DiagLog.errorAlways("%s FK.SET_SVG_RECORD_DURATION.Error: input invalid.", "CALL_APP_SERVICE");
      return null;
    }

    try
    {
      // The cast unboxes an Integer, so a Long, a Double or a null value throws instead.
      SvgComponentFunction.csvSequence = (int) input.body.children.get("recordSecond");
      DiagLog.debug("%s FK.SET_SVG_RECORD_DURATION: %s", "CALL_APP_SERVICE", SvgComponentFunction.csvSequence);
    }
    catch (Exception e)
    {
      // On a bad value the shared field is reset to 0 rather than being left at its previous
      // setting.
      SvgComponentFunction.csvSequence = 0;
      DiagLog.errorAlways("%s FK.SET_SVG_RECORD_DURATION.Error: %s", "CALL_APP_SERVICE", e.getMessage());
      return null;
    }

    return "";
  }
}
