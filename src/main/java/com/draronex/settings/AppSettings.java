package com.draronex.settings;

import android.net.Uri;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.model.VCIConfig;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CordovaPlugin;

import app.archive.FileUtils;
import app.storage.ConfigPaths;
import prefs.PreferenceStore;
import widget.StringCodec;

/**
 * Global settings: the current culture, the VCI config and the cloud hosts.
 * The server URL is, in this order: the system property draronex.server.url (the setting that
 * points the app at a server of this machine), the suitable host stored by ConfigSyncTask
 * (pref SuitHost), then the channel host of DeviceInfo.
 */
public final class AppSettings {
    public static final String SERVER_URL_PROPERTY = "draronex.server.url";
    public static final String OVERSEA_CHANNEL = "oversea";
    /**
     * Minimum time between two accepted events of the same name.
     */
    public static final long EVENT_INTERVAL = 1000L;

    public static AppSettings instance;
    public static String culture;
    public static VCIConfig vciConfig;
    public static final HashMap<String, Long> eventTimes = new HashMap<>();

    /**
     * The configured server URL without a trailing "/", or null when none is set.
     */
    public static String getConfiguredUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getServerUrl() {
        String url = getConfiguredUrl();
        if (url != null) {
            return url;
        }
        url = PreferenceStore.getInstance().getString("SuitHost", null);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return DeviceInfo.getChannelInfo().host;
    }

    /**
     * The host the region query goes to: the overseas channel host, or the channel host of this
     * device.
     */
    public static String getHost(boolean isOverSea) {
        String url = getConfiguredUrl();
        if (url != null) {
            return url;
        }
        if (isOverSea) {
            return DeviceInfo.getChannelHost(OVERSEA_CHANNEL, "");
        }
        return DeviceInfo.getChannelInfo().host;
    }

    /**
     * A third-party host (the object storage, FCA AutoAuth): under the configured server, at the
     * given path, when one is set; the host itself otherwise.
     */
    public static String getThirdPartyHost(String host, String path) {
        String url = getConfiguredUrl();
        return url != null ? url + path : host;
    }

    public static String getServiceBaseUrl() {
        return getServerUrl();
    }

    /**
     * The host name of the server URL.
     */
    public static String getDomain() {
        String url = getServerUrl();
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * Loads config/vci.cfg once; BinFileCheckerTask replaces the value after an online update.
     */
    public static VCIConfig getVciConfig() {
        synchronized (AppSettings.class) {
            if (vciConfig == null) {
                try {
                    String path = ConfigPaths.resolveConfigFile(AppContext.getContext(), "vci.cfg");
                    String content = FileUtils.readAllText(new File(path), "UTF-8");
                    if (!TextUtils.isEmpty(content)) {
                        vciConfig = VCIConfig.fromJson(StringCodec.decode(content));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return vciConfig;
        }
    }

    /**
     * False when there is no plugin to answer, or when the same event was accepted less than
     * EVENT_INTERVAL ago (a repeated tap).
     */
    public static boolean shouldProcessEvent(String event, CordovaPlugin plugin) {
        if (plugin == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        synchronized (eventTimes) {
            Long last = eventTimes.get(event);
            if (last != null && now - last < EVENT_INTERVAL) {
                return false;
            }
            eventTimes.put(event, now);
        }
        return true;
    }
}
