package com.draronex.diagnostic.framework;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (ro.build.*, the device's own keys). android.os.SystemProperties
 * is not public API, so it is reached by reflection; when that fails the default is returned.
 */
public final class SystemProperties {

    public static String getString(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
