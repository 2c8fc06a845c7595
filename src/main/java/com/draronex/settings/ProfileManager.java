/*
 * Gives access to the ADAS and application profiles, and doubles as a keyed cache. The cache field
 * holds a Context from one constructor or a map from the other, and each method casts it to the
 * type it needs, so an instance must only be used with the methods that match how it was built.
 * All work on the profile store's static fields is done under a lock on AdasProfileStore.class, so
 * these methods and other users of that lock do not interleave.
 */
package com.draronex.settings;

import android.content.Context;
import android.text.TextUtils;

import app.archive.FileUtils;
import app.storage.ConfigPaths;
import widget.StringCodec;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.settings.model.AdasProfile;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.UIPackage;
import com.draronex.settings.model.UserProfile;
import com.draronex.settings.model.X2.UIProfile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {

    public static ProfileManager instance;

    public ProfileManager(Object context) {
        this.cache = context;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context passed to any later
     * call is ignored.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    public ProfileManager(int profileType) {
        // Type 4 gets a ConcurrentHashMap and every other type a HashMap; getFloatValue casts to
        // HashMap, so it only works on instances built with a type other than 4.
        if (profileType != 4) {
            cache = new HashMap<>();
        } else {
            cache = new ConcurrentHashMap<>();
        }
    }

    public Object cache;

    public final ModelProfile getModelProfile() {
        ApplicationProfile config = getApplicationProfile();
        if (config == null) {
            return null;
        }
        return config.getModelProfile();
    }

    /**
     * Returns the cached profile if one exists; otherwise reads the config file, decodes the text
     * with StringCodec and parses it as JSON.
     */
    public final AdasProfile getAdasProfile() {
        synchronized (AdasProfileStore.class) {
            AdasProfile loadedProfile = null;
            if (AdasProfileStore.cachedProfile != null) {
                return AdasProfileStore.cachedProfile;
            }
            try {
                String configPath = ConfigPaths.getAdasConfigPath(AppContext.getContext());
                String profileContent = FileUtils.readAllText(new File(configPath), "UTF-8");
                if (!TextUtils.isEmpty(profileContent)) {
                    String ec = StringCodec.decode(profileContent);
                    if (!TextUtils.isEmpty(ec)) {
                        loadedProfile = AdasProfile.fromJson(ec);
                    }
                }

            } catch (Exception e) {
                // a missing or unreadable profile leaves the cache empty
            }

            // Any read, decode or parse failure stores null, so the next call tries the file
            // again.
            AdasProfileStore.cachedProfile = loadedProfile;
            return loadedProfile;
        }
    }

    /**
     * The cached object is kept but flagged inactive, so after the file is deleted getAdasProfile
     * still returns it rather than null.
     */
    public final void deactivate() {
        synchronized (AdasProfileStore.class) {
            AdasProfile source = AdasProfileStore.cachedProfile;
            if (source != null) {
                source.setActivate(false);
            }
            FileUtils.delete(ConfigPaths.getAdasConfigPath(AppContext.getContext()));
        }
    }

    public final boolean isProfileValid() {
        synchronized (AdasProfileStore.class) {
            // Java monitors are reentrant, so the nested lock taken inside getAdasProfile does not
            // block here.
            return AdasProfileStore.isValid(getAdasProfile());
        }
    }

    public final UIProfile getUiProfile() {
        ApplicationProfile config = getApplicationProfile();
        if (config == null) {
            return null;
        }
        return config.getUiProfile();
    }

    public final UIPackage getUiPackage() {
        ApplicationProfile config = getApplicationProfile();
        if (config == null) {
            return null;
        }
        return config.getUiPackage();
    }

    public final UserProfile getUserProfile() {
        ApplicationProfile config = getApplicationProfile();
        if (config == null) {
            return null;
        }
        return config.getUserProfile();
    }

    public final ApplicationProfile getApplicationProfile() {
        // Only works when this instance was built with a Context; the false flag is what sets it
        // apart from loadProfile, which passes true.
        return AdasProfileStore.loadProfile((Context) cache, false);
    }

    /**
     * The cached profile, or on a fresh start (no app.pro yet) a new one in its place, which the
     * profile task later takes the UI package from.
     */
    public final ApplicationProfile getProfile() {
        synchronized (AdasProfileStore.class) {
            if (getApplicationProfile() == null) {
                AdasProfileStore.profile = new ApplicationProfile();
            }
            // Returns the store's profile field, not the value just loaded.
            return AdasProfileStore.profile;
        }
    }

    /**
     * Reads the profile file again.
     */
    public final ApplicationProfile loadProfile() {
        return AdasProfileStore.loadProfile((Context) cache, true);
    }

    public final boolean save() {
        // Saves whatever getApplicationProfile returns, which may be null.
        return AdasProfileStore.saveProfile(getApplicationProfile());
    }

    public final float getFloatValue(Object source, String name) {
        // The cache is read as source to a map of name to float array; e.g. source to {"rpm":
        // [812.0f, 3.0f]} gives 812.0 for "rpm", while a missing key, a null value or an empty
        // array give NaN.
        if (!((HashMap) cache).containsKey(source)) {
            return Float.NaN;
        }
        HashMap sourceData = (HashMap) ((HashMap) cache).get(source);
        if (sourceData == null) {
            return Float.NaN;
        }
        if (sourceData.containsKey(name)) {
            float[] result = (float[]) sourceData.get(name);
            if (result == null) {
                return Float.NaN;
            }
            if (result.length > 0) {
                return result[0];
            }
        }
        return Float.NaN;
    }

    public final Object getCachedObject(long param) {
        // Returns null both for an absent key and for a key stored with null.
        if (((Map) cache).containsKey(param)) {
            return ((Map) cache).get(param);
        }
        return null;
    }

    public final Object getDiagnosticData(int t) {
        if ((BlockingItemQueue) cache == null) {
            return null;
        }
        // Only works when cache holds a BlockingItemQueue; the item is taken from the queue with
        // t.
        return ((BlockingItemQueue) cache).poll(t);
    }

    public final void putCachedObject(long param, Object value) {
        // The long key is boxed to a Long here and in getCachedObject, so both see the same
        // entries; a key stored as an Integer by other code would not match.
        if (((Map) cache).containsKey(param)) {
            ((Map) cache).remove(param);
        }
        ((Map) cache).put(param, value);
    }
}
