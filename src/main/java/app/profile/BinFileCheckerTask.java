package app.profile;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.VciVersionInfo;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.settings.AppSettings;
import com.draronex.settings.SessionState;
import com.draronex.settings.model.VCIConfig;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import app.archive.DownloadFile;
import app.archive.FileUtils;
import app.download3.HttpDownloader;
import app.storage.ConfigPaths;
import diag.log.DiagLog;
import widget.StringCodec;

/**
 * Refreshes the .bin files in the app's vci directory from, in order: an external drop folder, the
 * bundled assets, then the server list. Assets and server are used only when the drop folder held
 * nothing.
 */
public final class BinFileCheckerTask implements Runnable {
    public String vciDirectory;
    public SessionState settings;

    public BinFileCheckerTask(SessionState settings) {
        this.settings = settings;
    }

    /**
     * Null settings count as offline.
     */
    public final boolean isNetworkAvailable() {
        SessionState sessionState = this.settings;
        return sessionState != null && sessionState.isNetworkReady();
    }

    /**
     * True when the asset named fileName should replace the local copy. Names that are not .bin
     * never qualify; a missing local file always does.
     */
    public final boolean needsUpdate(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        if (!(fileName.endsWith(".bin") || fileName.endsWith(".BIN"))) {
            return false;
        }
        String filePath = androidx.activity.b_2.q(new StringBuilder().append(vciDirectory), File.separator, fileName);
        if (!FileUtils.fileExists(filePath)) {
            return true;
        }
        // Both versions are cut to their low 16 bits and compared as 0 to 65535, so a raw value of
        // -1 becomes 65535.
        int vciFirmwareVersionForPath = MyExportEnvironment.getVciFirmwareVersionForPath(fileName, filePath) & 65535;
        return vciFirmwareVersionForPath < (MyExport.getVciFileVersionforAssets(fileName) & 65535);
    }

    @Override // java.lang.Runnable
    public final void run() {
        String path;
        boolean externalUpdated;
        Log.d("BinFileCheckerTask", "BinFileCheckerTask start run....");
        externalUpdated = false;
        // needsUpdate reads vciDirectory, so it must only run after this assignment.
        this.vciDirectory = StringCodec.getVciDir(AppContext.getContext());
        FileUtils.createDir(this.vciDirectory);
        File externalFilesDir = AppContext.getContext().getExternalFilesDir(null);
        path = externalFilesDir == null ? "" : externalFilesDir.getPath();
        // The check keeps a path that already ends in a slash from gaining a second one.
        File file = new File(path.endsWith("/") ? androidx.activity.b_2.o(path, "Diagnosis", "/vci") : path + "/Diagnosis/vci");
        int index = 0;
        if (externalFilesDir != null && file.exists()) {
            DiagLog.verboseAlways("%s check external vci bin file start...", "BinFileCheckerTask");
            File[] listFiles = file.listFiles(new MultiFileFilter(this, index));
            // This is decided before any copy, so any .bin file in the drop folder suppresses the
            // asset and online passes for this run.
            externalUpdated = !ArrayUtil.isNullOrEmpty(listFiles);
            if (externalUpdated) {
                DiagLog.verboseAlways("%s check external vci bin file count...%d", "BinFileCheckerTask", Integer.valueOf(listFiles.length));
                while (index < listFiles.length) {
                    DiagLog.infoAlways(androidx.activity.b_2.t("check external vci bin update ").append(listFiles[index].getName()).toString());
                    String absolutePath = listFiles[index].getAbsolutePath();
                    String str = this.vciDirectory + File.separator + listFiles[index].getName();
                    // The local file is replaced, and the drop file is deleted only once a full copy
                    // is in place, so the next run does not apply it again.
                    FileUtils.deleteFile(str);
                    FileUtils.copyFile(absolutePath, str);
                    File copiedFile = new File(str);
                    if (copiedFile.exists() && copiedFile.length() == listFiles[index].length()) {
                        FileUtils.deleteFile(absolutePath);
                    }
                    index++;
                }
            }
            DiagLog.verboseAlways("%s check external vci bin file completed...", "BinFileCheckerTask");
        }
        if (!externalUpdated) {
            AssetManager assets = AppContext.getContext().getResources().getAssets();
            try {
                DiagLog.verboseAlways("%s check embedded vci bin file start...", "BinFileCheckerTask");
                // Failures while listing or copying assets end only the asset pass; the online
                // pass still runs.
                List embeddedFiles = (List) Arrays.stream(assets.list("")).filter(com.alibaba.fastjson2.util.c_2.d).collect(Collectors.toList());
                if (!ArrayUtil.isNullOrEmpty(embeddedFiles)) {
                    for (int fileIndex = 0; fileIndex < embeddedFiles.size(); fileIndex++) {
                        if (needsUpdate((String) embeddedFiles.get(fileIndex))) {
                            DiagLog.verboseAlways("%s check embedded vci bin update...%s", "BinFileCheckerTask", embeddedFiles.get(fileIndex));
                            FileUtils.copyAssetsFile(assets, (String) embeddedFiles.get(fileIndex), this.vciDirectory, (String) embeddedFiles.get(fileIndex));
                        }
                    }
                }
                DiagLog.verboseAlways("%s check embedded vci bin file completed...", "BinFileCheckerTask");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNetworkAvailable()) {
                DiagLog.verboseAlways("%s check online vci bin start...", "BinFileCheckerTask");
                StateResult vciResult = CloudServices.getInstance().getPadgdSvc().getVciVersions();
                // Only code 0 with a non-empty list is used. Any other result saves and downloads
                // nothing.
                if (vciResult != null && vciResult.code == 0 && vciResult.data != null && !((List) vciResult.data).isEmpty()) {
                    VCIConfig vciConfig = new VCIConfig();
                    vciConfig.setVciConfigs((List) vciResult.data);
                    // The in-memory config is replaced only after encoding produced text and the
                    // file write succeeded. Errors leave the old config in place.
                    synchronized (AppSettings.class) {
                        try {
                            final String resolveConfigFile = ConfigPaths.resolveConfigFile(AppContext.getContext(), "vci.cfg");
                            String encoded = StringCodec.encode(vciConfig.toString());
                            if (!TextUtils.isEmpty(encoded) && FileUtils.writeFile(resolveConfigFile, encoded, false, "UTF-8")) {
                                AppSettings.vciConfig = vciConfig;
                            }
                        } catch (final Exception ignored) {
                        }
                    }
                    // The count is logged whether or not the save succeeded.
                    DiagLog.verbose("%s saved %d vci configs to local...", "BinFileCheckerTask", Integer.valueOf(((List) vciResult.data).size()));
                    Iterator it = ((List) vciResult.data).iterator();
                    while (it.hasNext()) {
                        final VciVersionInfo vci = (VciVersionInfo) it.next();
                        // Network is checked before each entry; losing it skips all remaining
                        // entries.
                        if (!isNetworkAvailable()) {
                            break;
                        }
                        // The local name comes from the URL, so entries whose URLs end in the same
                        // file name share one local file.
                        final String urlFileNameEx = DownloadFile.getUrlFileNameEx(vci.getUrl());
                        String vciFilePath = androidx.activity.b_2.q(new StringBuilder().append(vciDirectory), File.separator, urlFileNameEx);
                        File vciFile = new File(vciFilePath);
                        // A file is fetched when it is missing or its MD5 differs from the
                        // server's, ignoring hex case.
                        if (!vciFile.exists() ? true : !FileUtils.calculateFileMD5(vciFile, 4096).equalsIgnoreCase(vci.getMd5())) {
                            String concat = androidx.activity.b_2.m("BinFileCheckerTask check online vci bin update ", urlFileNameEx);
                            // up to three download attempts; the embedded copy is restored only when all of them fail
                            boolean downloaded = false;
                            boolean networkLost = false;
                            for (int attempt = 1; attempt <= 3; attempt++) {
                                // Losing the network mid-retry also skips the embedded restore,
                                // leaving the current file as it is.
                                if (!isNetworkAvailable()) {
                                    DiagLog.errorAlways(androidx.activity.b_2.m(concat, " error, network unavailable..."));
                                    networkLost = true;
                                    break;
                                }
                                DiagLog.verbose(concat + ", attempt " + attempt);
                                File outputFile = new File(vciFilePath);
                                String url = vci.getUrl();
                                String directory = vciDirectory;
                                HttpDownloader downloader = HttpDownloader.build();
                                downloader.url = url;
                                // An attempt counts only if the download reports success and the
                                // file exists at vciFilePath.
                                if (!downloader.downloadFile(directory, null, false) || !outputFile.exists()) {
                                    continue;
                                }
                                // A checksum mismatch moves on to the next attempt; the bad file
                                // stays until it is overwritten or deleted below.
                                if (!FileUtils.calculateFileMD5(outputFile, 4096).equalsIgnoreCase(vci.getMd5())) {
                                    DiagLog.errorAlways(androidx.activity.b_2.m(concat, " error, md5 mismatch..."));
                                    continue;
                                }
                                DiagLog.verbose(androidx.activity.b_2.m(concat, " successful..."));
                                downloaded = true;
                                break;
                            }
                            if (!networkLost && !downloaded) {
                                DiagLog.errorAlways(androidx.activity.b_2.m(concat, " error, restore to embedded version..."));
                                // Deleting first makes needsUpdate see a missing file, so a
                                // matching .bin asset is always copied.
                                FileUtils.deleteFile(vciFilePath);
                                AssetManager embeddedAssets = AppContext.getContext().getResources().getAssets();
                                String[] assetNames;
                                try {
                                    assetNames = embeddedAssets.list("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    assetNames = null;
                                }
                                if (assetNames != null && assetNames.length != 0) {
                                    int assetIndex = 0;
                                    while (true) {
                                        if (assetIndex >= assetNames.length) {
                                            break;
                                        }
                                        // Only an asset with exactly the URL's file name is
                                        // restored.
                                        if (assetNames[assetIndex].equals(urlFileNameEx) && needsUpdate(urlFileNameEx)) {
                                            FileUtils.copyAssetsFile(embeddedAssets, urlFileNameEx, vciDirectory, urlFileNameEx);
                                            break;
                                        }
                                        assetIndex++;
                                    }
                                }
                            }
                        }
                    }
                    DiagLog.verboseAlways("%s check online vci bin completed...", "BinFileCheckerTask");
                } else {
                    DiagLog.verboseAlways("%s no online vci bin info found...", "BinFileCheckerTask");
                }
            }
        }
        Log.d("BinFileCheckerTask", " BinFileCheckerTask finish run....");
    }
}
