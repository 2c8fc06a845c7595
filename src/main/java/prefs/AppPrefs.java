package prefs;

/**
 * The device's own records (draronex_deviceid, draronex_isactivated, draronex_activetime,
 * draronex_lastsynctime) in the default preference file.
 */
public final class AppPrefs {

    public static String getString(String key) {
        return PreferenceStore.getInstance().getString(key, "");
    }

    /**
     * 0 when absent; throws ClassCastException when the key holds another type.
     */
    public static int getInt(String key) {
        return PreferenceStore.getInstance().getInt(key, 0);
    }

    public static void putString(String key, String value) {
        PreferenceStore.getInstance().putString(key, value);
    }

    public static void putInt(String key, int value) {
        PreferenceStore.getInstance().putInt(key, value);
    }

    public static void putLong(String key, long value) {
        PreferenceStore.getInstance().putLong(key, value);
    }
}
