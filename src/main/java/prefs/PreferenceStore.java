package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.draronex.diagnostic.framework.AppContext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed access to one SharedPreferences file. getInstance() is the app's default file
 * ({@code <package>_preferences}); getInstance(name) a named one ("User", "AutoAuth",
 * "X2Version", "Channel", "CCCulture"...), each kept once per name.
 */
public final class PreferenceStore {
    private static final ConcurrentHashMap<String, PreferenceStore> stores = new ConcurrentHashMap<>();

    public final SharedPreferences preferences;
    /**
     * The same file as preferences; some callers name it so.
     */
    public final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
        this.prefs = preferences;
    }

    public static PreferenceStore getInstance() {
        Context context = AppContext.getContext();
        return getInstance(context.getPackageName() + "_preferences");
    }

    public static PreferenceStore getInstance(String name) {
        return stores.computeIfAbsent(name,
                key -> new PreferenceStore(AppContext.getContext().getSharedPreferences(key, Context.MODE_PRIVATE)));
    }

    /**
     * The value, or "" when absent.
     */
    public String get(String key) {
        return preferences.getString(key, "");
    }

    public String getValue(String key) {
        return get(key);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void setValue(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
