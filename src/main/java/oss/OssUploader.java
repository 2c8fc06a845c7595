package oss;

import android.text.TextUtils;

import com.draronex.dcloud.service.CloudServices;

import java.io.File;

/**
 * Puts files into the object storage the zoo processors use (the same host OssSyncProcessor
 * downloads from and HttpTransferProcessor uploads to), through OssSvc.
 */
public final class OssUploader {
    public static final String HOST = com.draronex.settings.AppSettings.getThirdPartyHost("http://cdnsrc.example/", "/oss/");

    /**
     * The object key is the remote folder with the file name added, as OssSvc.uploadFile forms it.
     * Returns the object's URL (fullUrl) or its key, or null when the upload failed.
     */
    public static String uploadFile(String remote, String local, boolean fullUrl) {
        if (TextUtils.isEmpty(local) || !new File(local).exists()) {
            return null;
        }
        String key = remote == null ? "" : remote;
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        String name = new File(local).getName();
        if (!key.endsWith(name)) {
            key = key + (key.isEmpty() || key.endsWith("/") ? "" : "/") + name;
        }
        if (!CloudServices.getInstance().getOssSvc().uploadFile(key, local, HOST)) {
            return null;
        }
        return fullUrl ? HOST + key : key;
    }

    /**
     * Pictures go under their category folder; returns the picture's URL or null.
     */
    public static String uploadImage(String category, String path) {
        return uploadFile(category, path, true);
    }
}
