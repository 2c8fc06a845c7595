/*
 * Static helpers that pick a culture id for the app: the device locale gives the current culture,
 * and selectCulture matches a requested or current id against a supported list, then falls back to
 * the main foreign culture and finally to the list's first entry.
 */
package com.draronex.settings;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.settings.model.X2.AppCulture;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public final class CultureUtils {


    public static String getCurrentCulture() {
        Locale locale = Locale.getDefault();
        String lan = locale.getLanguage();
        // With a country the candidate is "language-COUNTRY", e.g. "en-US", and
        // CommonUtils.getCultureByLanguage picks the result; without a country the bare language,
        // e.g. "en", is returned.
        if (!TextUtils.isEmpty(locale.getCountry())) {
            String ct = lan + "-" + locale.getCountry();
            lan = CommonUtils.getCultureByLanguage(lan, ct);
        }
        return lan;
    }

    public static int booleanToInt(Boolean val) {
        // A null Boolean counts as false, so only Boolean.TRUE gives 1.
        return val != null && val ? 1 : 0;
    }

    public static String nullToEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public static String selectCulture(AppCulture[] cultures, String requestedCulture) {
        String targetCulture = TextUtils.isEmpty(requestedCulture) ? getCurrentCulture() : requestedCulture;
        Optional culture = Arrays.stream(cultures)
                .filter(c -> c.id.equals(targetCulture)).findAny();
        // cultures must hold at least one entry, because its first id is the last fallback.
        String defaultCulture = cultures[0].id;
        if (!culture.isPresent()) {
            //如果没找到当前语言， 尝试找默认的外语
            String mainCulture = CommonUtils.getMainForeignCultrue();
            // The main foreign culture is only searched when it differs from the first entry,
            // since the first entry is the result anyway if nothing matches.
            if (!defaultCulture.equals(mainCulture)) {
                culture = Arrays.stream(cultures)
                        .filter(c -> c.id.equals(mainCulture)).findAny();
            }
        }

        return culture.isPresent() ? (((AppCulture)culture.get()).id) : defaultCulture;
    }
}
