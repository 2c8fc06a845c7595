package com.draronex.diagnostic.framework;

import java.util.regex.Pattern;

public final class LanguageUtil {

    private static final Pattern LANGUAGE_FILE = Pattern.compile("[A-Za-z]{2}(-[A-Za-z]+)*\\.cfg");

    /**
     * A package's language file is named by its culture: "cn.cfg", "en-us.cfg", "zh-hans-cn.cfg".
     * Other cfg files ("config.cfg") and names without the extension do not count.
     */
    public static boolean isValidLanguageFile(String fileName) {
        return fileName != null && LANGUAGE_FILE.matcher(fileName).matches();
    }
}
