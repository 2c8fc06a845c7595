/*
 * Extends the IDM mapping record with a head URL and a session ID. toUrl builds
 * "headUrl?packid=…&idm=…&sid=…", so "h", "p", "1" and "s" give "h?packid=p&idm=1&sid=s".
 * toIconIsDisplay returns true only when all four values are non-empty.
 */
package com.draronex.appcore.idm;

import android.text.TextUtils;

import com.draronex.appcore.database.IDMMappingInfo;

public class IDMInfo extends IDMMappingInfo {

    public String url;
    public boolean isDisplayIcon = false;
    public String headUrl;
    public String sid;

    public String toUrl() {
        String uri = this.headUrl + "?packid=" + packid + "&idm=" + idm + "&sid=" + sid;
        return uri;
    }

    public boolean toIconIsDisplay() {
        boolean isResult = false;

        if (TextUtils.isEmpty(this.headUrl)) {
            return false;
        } else if (TextUtils.isEmpty(this.packid)) {
            return false;
        } else if (TextUtils.isEmpty(this.idm)) {
            return false;
        } else if (TextUtils.isEmpty(this.sid)) {
            return false;
        } else {
            isResult = true;
        }
        return isResult;
    }
}
