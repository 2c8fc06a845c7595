/*
 * Routes a JSON-encoded application service request to a handler. onProcess skips a leading byte
 * block, reads a UTF-8 string, and parses it into CallAppServiceInput. It then dispatches on
 * input.type (set, get or simple UI) and on body.type to a handler class, whose string it returns.
 * A wrong version, an unmatched type, missing fields or any exception all give null. Handlers can
 * use isInputValid to check that their parameter map contains the keys they need.
 */
package com.draronex.appcore.diagnosis.biz;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.get.GetDiagBizData;
import com.draronex.appcore.diagnosis.biz.get.GetEnvParameter;
import com.draronex.appcore.diagnosis.biz.get.GetSessionParameter;
import com.draronex.appcore.diagnosis.biz.set.SetDeviceUsbMode;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizBackups;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizData;
import com.draronex.appcore.diagnosis.biz.set.SetSVGRecordDuration;
import com.draronex.appcore.diagnosis.biz.ui.UIWebBrowsing;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ByteUtils;

import java.util.Map;

import app.vci.PacketFrame;

import diag.log.DiagLog;

public class CallAppServiceBiz {
    public static final int CALL_APP_SERVICE = 14;
    public static final String TAG = "CALL_APP_SERVICE";

    /**
     * Values of the outer input.type that choose the handler family.
     */
    private static final int SERVICE_TYPE_SET = 1;
    private static final int SERVICE_TYPE_GET = 2;
    private static final int SERVICE_TYPE_SIMPLE_UI = 3;

    /**
     * body.type values are numbered separately in each family, so 0 means session parameters for
     * get, SVG record duration for set, and web browsing for simple UI.
     */
    private static final int GET_SESSION_PARAMETER = 0;
    private static final int GET_ENV_PARAMETER = 1;
    private static final int GET_DIAG_BIZ_DATA = 2;

    private static final int SET_SVG_RECORD_DURATION = 0;
    private static final int SET_DEVICE_USB_MODE = 1;
    private static final int SET_DIAG_BIZ_BACKUPS = 2;
    private static final int SET_DIAG_BIZ_DATA = 3;

    private static final int WEB_BROWSING = 0;

    public static String onProcess(final DiagnosisContext context,
                                   final ByteUtils.ByteReader reader,
                                   final PacketFrame frame) {

        try {
            // The leading byte block is read only to move the reader past it; only the string that
            // follows is used.
            reader.readBytes();

            String encoded_input_parameters = reader.readUtf8String();
            DiagLog.debug("%s FK.CALL_APP_SERVICE.JSON: %s",
                    TAG, encoded_input_parameters);

            // The raw class is passed to the parser, so the generic body type is not checked
            // during parsing; this is why the warning is suppressed.
            @SuppressWarnings("unchecked")
            CallAppServiceInput<Map<String, Object>> input = JSON.parseObject(
                    encoded_input_parameters, CallAppServiceInput.class);
            // Only version 1 is handled; any other version, a failed parse or an unknown type
            // returns null.
            if (null != input
                    && input.version == 1) {

                if (input.type == SERVICE_TYPE_SET) {
                    return onProcess4Set(context, input);
                } else if (input.type == SERVICE_TYPE_GET) {
                    return onProcess4Get(context, input);
                } else if (input.type == SERVICE_TYPE_SIMPLE_UI) {
                    return onProcess4SimpleUI(context, input);
                }
            }

        } catch (Exception e) {
            // Exceptions from parsing or from a handler are logged and turned into a null result.
            DiagLog.errorAlways("%s FK.CALL_APP_SERVICE.Error: %s",
                    TAG, e.getMessage());
        }

        return null;
    }

    private static String onProcess4Get(final DiagnosisContext context,
                                        final CallAppServiceInput<Map<String, Object>> input) {

        // Get requests need only a body, while set and simple-UI requests also need body.children.
        if (null != input && null != input.body) {

            if (input.body.type == GET_SESSION_PARAMETER) {
                return GetSessionParameter.onProcess(context, input);
            } else if (input.body.type == GET_ENV_PARAMETER) {
                return GetEnvParameter.onProcess(context, input);
            } else if (input.body.type == GET_DIAG_BIZ_DATA) {
                return GetDiagBizData.onProcess(context, input);
            }
        }

        return null;
    }

    private static String onProcess4Set(final DiagnosisContext context,
                                        final CallAppServiceInput<Map<String, Object>> input) {

        // An unmatched body.type here returns null, as in the other dispatchers.
        if (null != input && null != input.body
                && null != input.body.children) {

            if (input.body.type == SET_SVG_RECORD_DURATION) {
                return SetSVGRecordDuration.onProcess(context, input);
            } else if (input.body.type == SET_DEVICE_USB_MODE) {
                return SetDeviceUsbMode.onProcess(context, input);
            } else if (input.body.type == SET_DIAG_BIZ_BACKUPS) {
                return SetDiagBizBackups.onProcess(context, input);
            } else if (input.body.type == SET_DIAG_BIZ_DATA) {
                return SetDiagBizData.onProcess(context, input);
            }
        }

        return null;
    }

    private static String onProcess4SimpleUI(final DiagnosisContext context,
                                             final CallAppServiceInput<Map<String, Object>> input) {

        if (null != input && null != input.body
                && null != input.body.children) {

            // Web browsing is the only simple-UI type; any other body.type returns null.
            if (input.body.type == WEB_BROWSING) {
                return UIWebBrowsing.onProcess(context, input);
            }
        }

        return null;
    }

    /**
     * @return TRUE if all the 'keys' are in 'input' parameters, or FALSE.
     */
    public static boolean isInputValid(final Map<String, Object> input,
                                       final String... keys) {
        // A null or empty map, or no keys at all, gives false. Otherwise every key must be
        // present; for example, {"a":1} checked for "a" and "b" fails at "b". A key mapped to null
        // still counts as present because containsKey is used.
        if (!ArrayUtil.isNullOrEmpty(input) && !ArrayUtil.isNullOrEmpty(keys)) {

            for (String key : keys) {
                if (!input.containsKey(key)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

}
