/*
 * Turns a web-browsing service call into a WebBrowsingController.WebBrowsingItem built from the
 * body's "type" and "url" entries and hands it to the session's onWebBrowsingCalled. Returns "" on
 * success, and null when the input is rejected or reading it throws.
 */
package com.draronex.appcore.diagnosis.biz.ui;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;

import java.util.Map;

import diag.log.DiagLog;

public class UIWebBrowsing {
    public static final String onProcess(DiagnosisContext context, CallAppServiceInput<Map<String, Object>> in) {
        if (CallAppServiceBiz.isInputValid(in.body.children, "type", "url")) {
            try {
                WebBrowsingController.WebBrowsingItem item = new WebBrowsingController.WebBrowsingItem();
                // A type that is not an Integer throws ClassCastException, and a null type throws
                // on unboxing; both land in the catch below and give null.
                item.browsingType = (Integer) in.body.children.get("type");
                item.browsingUrl = (String) in.body.children.get("url");
                // With no context the item is only logged, and the call still returns "" as
                // success.
                if (context != null)
                    context.session.onWebBrowsingCalled(item);
                DiagLog.debug("%s FK.WEB_BROWSING: %d => %s", "CALL_APP_SERVICE", item.browsingType, item.browsingUrl);
                return "";

            } catch (Exception e) {
                DiagLog.errorAlways("%s FK.WEB_BROWSING.Error: %s", "CALL_APP_SERVICE", e.getMessage());
                return null;
            }
        } else {
            DiagLog.errorAlways("%s FK.WEB_BROWSING.Error: input invalid.", "CALL_APP_SERVICE");
            return null;
        }
    }
}
