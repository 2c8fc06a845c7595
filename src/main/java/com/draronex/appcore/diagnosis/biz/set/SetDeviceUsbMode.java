package com.draronex.appcore.diagnosis.biz.set;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import java.util.Map;

import diag.log.DiagLog;

/**
 * Set the USB device mode (the mode is no longer applied)
 */
public class SetDeviceUsbMode
{
  @Deprecated
  public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> input)
  {
    if (!CallAppServiceBiz.isInputValid(input.body.children, "deviceUsbMode"))
    {
      DiagLog.errorAlways("%s FK.SET_USB_DEVICE_MODEL.Error: input invalid.", "CALL_APP_SERVICE");
      return null;
    }

    try
    {
      // The mode is only read and checked for its type
      int deviceUsbMode = (int) input.body.children.get("deviceUsbMode");

      DiagLog.debug("%s FK.SET_USB_DEVICE_MODEL: %s", "CALL_APP_SERVICE", "N/A");
    }
    catch (Exception e)
    {
      DiagLog.errorAlways("%s FK.SET_USB_DEVICE_MODEL.Error: %s", "CALL_APP_SERVICE", e.getMessage());
      return null;
    }

    return "";
  }
}
