package app.profile;

import android.text.TextUtils;

import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.LanguageUtil;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.packagecache.LocalPackageCache;
import app.storage.DiagnosisDirs;
import diag.log.DiagLog;

/**
 * Listener for unzipping one package of a batch. progressCounter is shared across the batch and
 * counts finished packages, whether they succeeded or failed. totalCount is the divisor for
 * percentages and must be above zero.
 */
public final class LocalPackageUnzipListener implements OnUnzipProgressListener {
    public String languageCode;
    public final LocalPackageInstallerTask owner;
    public final int[] progressCounter;
    public final int totalCount;
    public final String extractDir;
    public final File packageFile;
    public String vehicleModel;
    public String vehiclePath;
    public String vehicleRootPath;

    public LocalPackageUnzipListener(LocalPackageInstallerTask owner, String extractDir, int[] progressCounter, int totalCount, File packageFile) {
        this.owner = owner;
        this.extractDir = extractDir;
        this.progressCounter = progressCounter;
        this.totalCount = totalCount;
        this.packageFile = packageFile;
        this.vehicleModel = null;
        this.vehiclePath = null;
        this.vehicleRootPath = null;
    }

    @Override // com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener
    public final void onUnzipEntryName(String entryName) {
        // For ".cfg" entries that pass the language check, the first two characters of the file
        // name become the language code; a later match overwrites it.
        if (entryName.endsWith(".cfg")) {
            String entryPath = androidx.activity.b_2.q(new StringBuilder().append(this.extractDir), File.separator, entryName);
            File file = new File(entryPath);
            if (LanguageUtil.isValidLanguageFile(file.getName())) {
                this.languageCode = file.getName().substring(0, 2);
            }
        }
        // Only the first entry that matches sets the vehicle path; later entries are ignored.
        if (TextUtils.isEmpty(this.vehiclePath)) {
            // Matches, for example, "Vehicles/AB/CD_EF/V10.5/". A version without a fractional
            // part, such as "V10/", never matches.
            Matcher matcher = Pattern.compile("Vehicles/\\w+/\\w+_\\w+/V\\d+(\\.\\d+)/").matcher(entryName);
            if (matcher.find()) {
                String group = matcher.group();
                this.vehiclePath = group;
                // Drops the trailing slash, giving "Vehicles/AB/CD_EF/V10.5".
                this.vehiclePath = group.substring(0, group.length() - 1);
                if (TextUtils.isEmpty(this.vehicleModel)) {
                    // Segment 2 is "CD_EF", and the root is the path up to and including it:
                    // "Vehicles/AB/CD_EF".
                    this.vehicleModel = this.vehiclePath.split("/")[2];
                    this.vehicleRootPath = this.vehiclePath.substring(0, this.vehiclePath.indexOf(this.vehicleModel) + this.vehicleModel.length());
                }
                if (!TextUtils.isEmpty(this.vehicleRootPath)) {
                    // Both paths become absolute under extractDir.
                    this.vehicleRootPath = this.extractDir + File.separator + this.vehicleRootPath;
                }
                if (!TextUtils.isEmpty(this.vehiclePath)) {
                    this.vehiclePath = this.extractDir + File.separator + this.vehiclePath;
                }
            }
        }
    }

    @Override // com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener
    public final void onUnzipCompleted() {
        DiagLog.verbose("%s local packages install completed...%s", "LocalPackageInstallerTask", this.packageFile.getName());
        int[] counter = this.progressCounter;
        // Counted first so the completion check below includes this package.
        counter[0] = counter[0] + 1;
        FileUtils.deleteFile(this.packageFile.getAbsolutePath());
        // Writes the record under "<serial dir>/<culture>/<model folder>" with version, size and
        // createtime lines. It expects vehiclePath to be set whenever a language file was seen.
        if (!TextUtils.isEmpty(this.languageCode)) {
            StringBuilder builder = androidx.activity.b_2.t(DiagnosisDirs.getVcisSerialDir(AppContext.getContext()));
            String separator = File.separator;
            DiagnosticPackageInfo.createRecordPackageInfo(builder.append(separator).append(CommonUtils.reverseCulture(this.languageCode))
                    .append(separator).append(new File(this.vehiclePath).getParentFile().getName()).toString(),
                    androidx.activity.b_2.w("version", "=").append(new File(this.vehiclePath).getName()).append("\n")
                    .append("size").append("=").append(FileUtils.calculateTotalSize(this.vehiclePath)).append("\n")
                    .append("createtime").append("=").append(System.currentTimeMillis()).append("\n").toString());
        }
        // Existing license files are kept; one is generated only when missing.
        if (!TextUtils.isEmpty(this.vehiclePath) && !FileUtils.fileExists(this.vehiclePath + File.separator + "license.dat")) {
            DiagLog.verbose("%s local packages license generate...%s", "LocalPackageInstallerTask", String.valueOf(PackageTool.GenerateLicense(this.vehiclePath, DeviceInfo.getSerialNo(AppContext.getContext()))));
        }
        // Only the package that brings the count to totalCount reports completion.
        if (this.progressCounter[0] >= this.totalCount) {
            ProgressListener cb = this.owner.callback;
            if (cb != null) {
                cb.onComplete();
            }
        }
    }

    @Override // com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener
    public final void onUnzipError() {
        DiagLog.errorAlways("%s local packages install error...%s", "LocalPackageInstallerTask", this.packageFile.getName());
        // Removes the whole model folder, so other versions of that model already extracted there
        // go with it.
        if (!TextUtils.isEmpty(this.vehicleRootPath)) {
            FileUtils.deleteDirectory(this.vehicleRootPath);
        }
        int[] counter = this.progressCounter;
        counter[0] = counter[0] + 1;
        String oldNameString = this.packageFile.getAbsolutePath();
        // The ".err" plus millisecond suffix keeps the failed archive under a new, unique name.
        FileUtils.renameFile(oldNameString, oldNameString + ".err" + System.currentTimeMillis());
        ProgressListener cb = this.owner.callback;
        if (cb != null) {
            // For example, 2 of 4 finished reports 50.
            cb.onProgress(5, (this.progressCounter[0] * 100) / this.totalCount);
        }
        if (this.progressCounter[0] >= this.totalCount) {
            LocalPackageInstallerTask local = this.owner;
            // The package cache is reset only on this error path and only when a callback is set.
            if (local.callback != null) {
                Objects.requireNonNull(local);
                DraroNexContext ctx = BaseApplicationPlugin.draroNexContext;
                if (ctx != null) {
                    LocalPackageCache cache = ctx.localPackageCache;
                    if (cache != null) {
                        cache.reset();
                    }
                }
                this.owner.callback.onComplete();
            }
        }
    }

    @Override // com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener
    public final void onUnzipProgress(int progress) {
        // Integer batch percentage. With 1 finished, the current package at 40 and 4 total, (100 +
        // 40) / 4 = 35.
        int totalProgress = ((this.progressCounter[0] * 100) + progress) / this.totalCount;
        ProgressListener cb = this.owner.callback;
        if (cb != null) {
            cb.onProgress(5, totalProgress);
        }
    }
}
