/*
 * Builds request URLs for an AuthService.asmx endpoint, choosing a staging or a production host
 * from the inherited useLocalService flag and then joining the requested sub-path onto that base.
 */
package com.draronex.dcloud.service;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.draronex.dcloud.base.XmlCloudService;

public final class AuthAsmxSvc extends XmlCloudService {
    // Picks the test or production endpoint and appends the sub-path to it.
    @Override
    public String buildUrl(String subPath) {
        String baseUrl;
        if (this.useLocalService) {
            baseUrl = "https://staging.example:8569/AuthService.asmx/";
        } else {
            baseUrl = "https://production.example/AuthService.asmx/";
        }

        if (!TextUtils.isEmpty(baseUrl)) {
            if (!baseUrl.endsWith("/")) {
                baseUrl = b_2.m(baseUrl, "/");
            }

            baseUrl = b_2.m(baseUrl, subPath);
        }

        return baseUrl;
    }

    @Override
    public String getBaseUrl() {
        // Always the staging address, whatever useLocalService holds; buildUrl picks its host
        // itself and does not call this.
        return "https://staging.example:8569/AuthService.asmx/";
    }

    public AuthAsmxSvc() {
        super("");
    }
}
