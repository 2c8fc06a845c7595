/*
 * Builds file-system paths for ECU data under the app's user data directory, which
 * UserDataDirs.createUserDataDir supplies, and walks directory trees into an EcuDataLocalModel.
 * getUserDataDir and ensureEcuDataDir both start from that directory, and ensureEcuDataDir also
 * creates the target directory. collectEntries recursively fills the model's dirs and files lists,
 * applying a substring name filter.
 */
package com.draronex.appcore.ecudata;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.draronex.diagnostic.framework.AppContext;

import app.storage.UserDataDirs;

import java.io.File;
import java.net.URI;

public final class EcuDataPaths {

    public static String getUserDataDir() {
        String path = UserDataDirs.createUserDataDir(AppContext.getContext());
        // The slash check avoids a doubled separator, so a base of "/data/x/" and a base of
        // "/data/x" both give "/data/x/ECU_DATA/" followed by the user-data folder name.
        if (path.endsWith("/")) {
            return b_2.t(path).append("ECU_DATA/用户数据").toString();
        }

        return b_2.t(path).append("/ECU_DATA/用户数据").toString();
    }

    public static String ensureEcuDataDir(String fullURI) {
        URI uri = URI.create(fullURI);
        String subPath = uri.getPath();

        String filePath = "";
        if (!TextUtils.isEmpty(subPath)) {
            // Keeps the URI path up to, but not including, its last slash, which drops the file
            // name: "/ECUData/HD/a/b.bin" gives "/ECUData/HD/a".
            filePath = subPath.substring(0, subPath.lastIndexOf("/"));
        }

        if (!TextUtils.isEmpty(filePath)) {
            // Paths under HD_NEW are mapped onto the HD tree, so "/ECUData/HD_NEW/x" becomes
            // "/ECUData/HD/x".
            if (filePath.startsWith("/ECUData/HD_NEW/")) {
                filePath = filePath.replaceFirst("/ECUData/HD_NEW/", "/ECUData/HD/");
            }
        }

        // The directory part is appended without adding a separator; an empty path yields the base
        // directory itself.
        filePath = UserDataDirs.createUserDataDir(AppContext.getContext()) + filePath;
        File file = new File(filePath);
        if (!file.exists()) {
            // Missing parent directories are created too, and the path is returned whatever mkdirs
            // reports.
            file.mkdirs();
        }
        return filePath;
    }

    public static void collectEntries(EcuDataLocalModel localModel, String dirPath, String userFilter) {
        File dir = new File(dirPath);

        File[] files = dir.listFiles();
        // listFiles returns null when dirPath is not a readable directory, so a missing path adds
        // nothing.
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    EcuDataLocalModel.DirEntry dirEntry = new EcuDataLocalModel.DirEntry();
                    dirEntry.name = file.getName();
                    dirEntry.path = file.getPath();

                    // The filter only decides whether the entry is listed; the recursion below
                    // still descends into non-matching directories, so matching names deeper down
                    // are found.
                    if (TextUtils.isEmpty(userFilter) || file.getName().contains(userFilter)) {
                        localModel.dirs.add(dirEntry);
                    }
                    collectEntries(localModel, file.getPath(), userFilter);
                } else {
                    EcuDataLocalModel.FileEntry fileEntry = new EcuDataLocalModel.FileEntry();
                    fileEntry.name = file.getName();
                    fileEntry.path = file.getPath();
                    fileEntry.size = file.length();

                    if (TextUtils.isEmpty(userFilter) || file.getName().contains(userFilter)) {
                        localModel.files.add(fileEntry);
                    }
                }
            }
        }
    }
}
