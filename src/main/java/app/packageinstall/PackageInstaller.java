/*
 * Installs and uninstalls diagnostic packages on a background worker and reports each outcome to
 * registered listeners. Requests come in through install() or as Messages to handleMessage. Each
 * becomes an InstallRequest, and enqueue() queues it as an InstallTask. The task calls installV1,
 * installFromLocal, uninstallCulture and deletePackageFiles, then notifyListeners. All paths share
 * the FilePackageCache built in the constructor, the current culture, installMode and the
 * VehicleCache helper, which the task creates before installV1 needs it. Successful installs write
 * a size and version record through createRecord.
 */
package app.packageinstall;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.dpack.cache.LoadListener;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.ICultureObject;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.framework.TextFormat;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import app.context.ItemFilter;
import app.profile.MultiFileFilter;
import app.storage.DiagnosisDirs;
import diag.log.DiagLog;
import diagnostic.parser.DiagnosticPackageParserV1;
import rennemex.PackageInfo2;
import app.archive.ArchiveUtils;
import app.archive.FileNameFixer;
import app.archive.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * handleMessage overrides a ScheduleMachine method, and the ICultureObject methods let the culture
 * change at runtime, with changes forwarded to the cache.
 */
public final class PackageInstaller extends ScheduleMachine implements ICultureObject {
    public static PackageInstaller instance;
    public Context context;
    /**
     * Created on the first enqueue. Core size 1 with an unbounded LinkedBlockingQueue means the
     * pool never grows past one thread, so queued tasks run one at a time in submission order.
     * CallerRunsPolicy only comes into play if the executor rejects a task.
     */
    public ThreadPoolExecutor executor;
    /**
     * notifyListeners calls these in list order; this class never adds to the list, so callers
     * register through the public field.
     */
    public ArrayList<IDiagnosticPackageInstallerListener> listeners;
    public String culture;
    /**
     * Created lazily by InstallTask before an install, because installV1 requires it to be
     * non-null; it then persists for later tasks.
     */
    public VehicleCache helper;
    /**
     * The package index that every install and uninstall reads and updates; built once in the
     * constructor.
     */
    public FilePackageCache cache;
    /**
     * Passed unchanged to every DiagnosticPackageParserV1 this class creates; it defaults to 0.
     */
    public Integer installMode = 0;
    private final AtomicBoolean isDirty = new AtomicBoolean(false);

    /**
     * Builds the cache under the app's Draronex directory for the given culture and attaches
     * loadListener before startLoad, so the listener is in place when loading begins. start() is
     * called only after every field is assigned.
     */
    public PackageInstaller(Context context, String culture, LoadListener loadListener) {
        super("PackIns$1");

        this.context = context;
        this.listeners = new ArrayList<>();
        this.culture = culture;

        if (this.cache == null) {
            FilePackageCache packageCache = new FilePackageCache(culture, DiagnosisDirs.getDraronexDir(context));
            this.cache = packageCache;
            packageCache.listener = loadListener;
            packageCache.startLoad();
        }

        this.start();
    }

    /**
     * Wraps the request in an InstallTask bound to this installer and submits it. Work happens
     * later on the worker thread, so callers get no result here and learn the outcome only through
     * a listener callback.
     */
    public final void enqueue(@NonNull InstallRequest installAction) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 2, 5000, TimeUnit.MICROSECONDS,
                    new LinkedBlockingQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());
        }

        executor.submit(new InstallTask(installAction, this));
    }

    /**
     * Routes by action string: only "Install" goes to onPackageInstallCompleted, while
     * "Uninstall", "UninstallBatch" and any other action go to onPackageUninstallCompleted. An
     * exception from one listener is caught and printed, so the listeners after it are still
     * called.
     */
    public final void notifyListeners(DiagnosticPackageInstallerEventArguments args) {
        for (IDiagnosticPackageInstallerListener listener : listeners) {
            try {
                if (args.getAction().equals("Install")) {
                    listener.onPackageInstallCompleted(args);
                } else {
                    listener.onPackageUninstallCompleted(args);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void install(@NonNull String archiveFile, @NonNull String installRoot, String userData, boolean forced) {
        DiagLog.ii("%s install request: %s", "PackageInstaller", archiveFile);
        Log.i("PackageInstaller","install request: "+archiveFile);
        String schema = "SchemaV1";
        String category = "install";

        if (archiveFile.startsWith("SchemaV1")) {
            schema = "SchemaV1";
            archiveFile = archiveFile.replace("SchemaV1://", "");
            category = "copyInstall";
        } else if (archiveFile.startsWith("SchemaV2")) {
            schema = "SchemaV2";
            archiveFile = archiveFile.replace("SchemaV2://", "");
            category = "copyInstall";
        } else if (archiveFile.toLowerCase(Locale.ENGLISH).endsWith(".zip")
                || archiveFile.endsWith(".ZIP")) {
            schema = "SchemaV1";
        } else if (archiveFile.toLowerCase(Locale.ENGLISH).endsWith(".dpp")
                || archiveFile.toUpperCase(Locale.ENGLISH).endsWith(".DPP")) {
            schema = "SchemaV2";
        }

        Log.d("PackageInstaller","install sendMessage request: "+archiveFile);
        InstallRequest installAction = new InstallRequest();
        installAction.isInstallOperation = true;
        installAction.archiveFile = archiveFile;
        installAction.installRoot = installRoot;
        installAction.schema = schema;
        installAction.userData = userData;
        installAction.forced = forced;
        // InstallTask skips its whole install body when isCopyInstall is true, so copy-install
        // requests end without installing anything and without an event.
        installAction.isCopyInstall = category.equals("copyInstall");
        installAction.category = category;
        this.enqueue(installAction);
    }

    /**
     * Rebuilds a request from a Message bundle. what 0 is an install read from the same keys as
     * the install() fields, what 1 is an uninstall, and any other code is ignored. A bundle that
     * fails to read is printed and the message is dropped without enqueueing; for example, a
     * missing category makes equals throw.
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            InstallRequest installAction;
            BaseBundle bundle = msg.getData();
            switch (msg.what) {
                case 0: // install
                {
                    installAction = new InstallRequest();
                    installAction.isInstallOperation = true;
                    installAction.archiveFile = bundle.getString("archiveFile");
                    installAction.installRoot = bundle.getString("installRoot");
                    installAction.schema = bundle.getString("schema");
                    installAction.userData = bundle.getString("userData");
                    installAction.forced = bundle.getBoolean("forced");
                    installAction.isCopyInstall = bundle.getString("category").equals("copyInstall");
                    installAction.category = bundle.getString("category");

                }
                break;
                case 1: // uninstall
                {
                    installAction = new InstallRequest();
                    installAction.isInstallOperation = false;
                    installAction.userData = bundle.getString("userData");
                    // appId carries a JSON object with an ids string and a type boolean, which
                    // InstallTask.run parses.
                    installAction.appId = bundle.getString("appId");
                }
                break;
                default:
                    return;
            }

            this.enqueue(installAction);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renames .mdb files to upper-case names, looking only one level down: inside each direct
     * subfolder of path, not in path itself or deeper. Example: path/V1.0/abc_data.mdb becomes
     * path/V1.0/ABC_DATA.MDB, and names already upper-case are left alone. An empty path, or a
     * path with no subfolders, does nothing.
     */
    public final void uppercaseFileNames(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File[] folders = new File(path).listFiles(new DirectoryFilter());
        if (folders == null || folders.length == 0)
            return;

        for (int i = 0; i < folders.length; i++) {
            File[] files = folders[i].listFiles(new MdbFileFilter());
            if (files == null || files.length == 0)
                continue;

            for (File file : files) {
                if (!file.getName().equals(file.getName().toUpperCase(Locale.ENGLISH))) {
                    FileUtils.renameFile(file.getPath(), file.getParent() + "/" + file.getName().toUpperCase(Locale.ENGLISH));
                }
            }
        }
    }

    /**
     * Installs a SchemaV1 zip and returns the resulting package info, or returns the cached entry
     * when the same version and culture are already installed. It either applies a partial update
     * over the installed version or unzips in full. It then picks the version folder and culture
     * from the extracted files, ensures a license, parses and registers the package in the cache,
     * and removes the old version's files. Failures are thrown, and InstallTask turns them into
     * listener events.
     */
    @NonNull
    public final DiagnosticPackageInfo installV1(String archiveFile, String installRoot, boolean forced, @NonNull InstallerUserState userState) throws Exception {

        Log.i("PackageInstaller", "doPackageInstallV1 " + archiveFile);

        // The remote package info from the user state is required here. Its CodeNo finds the
        // installed entry, kept as oldInfo for the skip check, the record's previous version and
        // the old-version cleanup.
        PackageInfo2 packageInfo = userState.getRemotePackageInfo();
        DiagnosticPackageInfo oldInfo = cache.findPackage(packageInfo.CodeNo);
        if (oldInfo != null)
            oldInfo = oldInfo.deepCopy();

        // 安装包已经存在，不需要安装,升级或者降级都需要安装
        DiagnosticPackageInfo existsPackage = null;
        if (userState.getRemotePackageInfo() != null) {
            PackageInfo2 remoteInfo = userState.getRemotePackageInfo();
            if (oldInfo != null && oldInfo.isValid()) {
                String vStart = "v";
                String version = oldInfo.getVersionName().toLowerCase(Locale.ENGLISH);
                if (version.startsWith(vStart)) version = version.substring(1);

                String remoteVersionStart = "v";
                String remoteVersion = remoteInfo.Version.toLowerCase(Locale.ENGLISH);
                if (remoteVersion.startsWith(remoteVersionStart)) remoteVersion = remoteVersion.substring(1);

                // Skips only when the old install path exists, the old version is numeric, both
                // versions compare equal after dropping a leading v in either case, and the
                // selected culture matches. Example: installed "V2.10" and remote "2.10" both
                // reduce to "2.10" and compare as 0, so the cached package is returned without
                // unzipping.
                if (FileUtils.fileExists(oldInfo.getInstallPath())
                        && CommonUtils.isNumericOrDecimal(version) && CommonUtils.numericVersionCompare(version, remoteVersion) == 0
                        && oldInfo.getSelectedCulture().equals(this.culture)) {
                    existsPackage = oldInfo;
                    DiagLog.dd("%s.doPackageInstallV1 ignore repeat install package |%s|%s|", "PackageInstaller",
                            existsPackage.getApplicationId(), existsPackage.getVersionName());
                }
            }
        }

        if (existsPackage != null) {
            return existsPackage;
        }

        Objects.requireNonNull(helper);
        // String.replace removes every "/Vehicles" in the root, so a root of base/Vehicles
        // extracts into base.
        installRoot = installRoot.replace("/Vehicles", "");
        DiagLog.ii("%s.doPackageInstallV1, prepared install path: %s", "PackageInstaller", installRoot);

        // An upper-case .ZIP extension is renamed to .zip on disk. The rename result is only
        // logged, and archiveFile switches to the new name either way.
        if (archiveFile.endsWith(".ZIP")) {
            File orgFile = new File(archiveFile);
            String archiveFile2 = archiveFile.replaceAll("\\.ZIP$", ".zip");
            boolean renameReslt = orgFile.renameTo(new File(archiveFile2));
            DiagLog.dd("%s.doPackageInstallV1 rename file from %s to %s: %s", "PackageInstaller", archiveFile,
                    archiveFile2, String.valueOf(renameReslt));
            archiveFile = archiveFile2;
        }

        File zipFile = new File(archiveFile);
        File fInstallRoot = new File(installRoot);
        List<File> files;

        InstallTarget target;

        DiagLog.ii("%s.doPackageInstallV1 unzip start...", "PackageInstaller");

        // 部分更新
        if (userState.getRemotePackageInfo() != null && userState.getRemotePackageInfo().partialUpdate) {

            // In a partial update, the new version folder gets the unzipped files plus every
            // old-version file the archive did not provide. The package must already be in the
            // cache, since currentInfo is used below without a null check.
            DiagnosticPackageInfo currentInfo = cache.findPackage(userState.getRemotePackageInfo().CodeNo);
            if (currentInfo != null) {
                currentInfo = currentInfo.deepCopy();
            }

            String orgVersion = currentInfo.getVersionName();
            // Version names double as folder names. With installed V1.0 and DestVersion 1.1, old
            // files are read from installPath/V1.0 and the new folder is installPath/V1.1.
            String destVersion = "V" + userState.getRemotePackageInfo().DestVersion;

            String from = currentInfo.getInstallPath() + File.separator + orgVersion;
            String newVersionFolder = currentInfo.getInstallPath() + File.separator + destVersion;
            String tmpFile = currentInfo.getInstallPath() + File.separator + "Draronex.partial";

            // The Draronex.partial marker holds the new version folder path. It is deleted only after
            // the license is generated at the end of this branch, so it stays behind on any
            // failure before that.
            FileUtils.writeFile(tmpFile, newVersionFolder, false, "");

            List<String> nowFiles = FileNameFixer.unzipFile(zipFile, fInstallRoot);
            // unzipFile returns path strings. They are mapped to File objects for size accounting,
            // and the string list is kept for the membership test below.
            files = nowFiles.stream().map(com.alibaba.fastjson2.schema.a_2.B).collect(Collectors.toList());

            // 复制旧版本没有copy的多余的文件
            List<File> allFiles = FileUtils.getListFiles(from, new ArrayList<>());
            List<String> allCultures = Arrays.stream(currentInfo.getCultures()).filter(new ItemFilter(currentInfo, 2)).map(com.alibaba.fastjson2.schema.a_2.C).collect(Collectors.toList());

            List<File> oldSrcFiles = new ArrayList<>();

            // An old file is carried over when it is a regular file, is not license.dat, is
            // rejected by every culture filter, and its path with the old version name swapped for
            // the new one is not among the unzipped paths. Example: installPath/V1.0/a.mdb missing
            // from the archive is copied to installPath/V1.1/a.mdb. license.dat is left out
            // because a new one is generated for the new folder below.
            allFiles.forEach(ks -> {
                if (ks.isFile() && !ks.getName().equals("license.dat") && allCultures.stream().noneMatch(new ItemFilter(ks, 3)) && !nowFiles.contains(ks.getPath().replace(orgVersion, destVersion))) {
                   oldSrcFiles.add(ks);
                }
            });

            oldSrcFiles.forEach(ks -> {
                String nks = ks.getPath().replace(orgVersion, destVersion);
                FileUtils.copyFile(ks.getPath(), nks);
            });

            String language = CommonUtils.reverseCulture(userState.getRemotePackageInfo().LanguageCode);
            // The record size covers both the unzipped files and the copied old files. Its
            // language is the remote LanguageCode passed through reverseCulture.
            createRecordWithSize(currentInfo.getApplicationId(), destVersion, currentInfo.getVersionName(), language, files, oldSrcFiles, userState);

            // Everything after license generation depends on its success. Only then are the
            // version folder names inside the entry assembly and PDF paths swapped for
            // destVersion, the package re-parsed and merged, and the marker removed. On failure,
            // the cache entry and the marker stay as they were.
            if (PackageTool.GenerateLicense(newVersionFolder, DeviceInfo.getSerialNo(context))) {
                // 版本号叠加
                currentInfo.setEntryAssembly(currentInfo.getEntryAssembly().replace(currentInfo.getVersionName(), destVersion));

                // func pdf path
                String src_pdf = currentInfo.getFuncPdfPath();
                if (!TextUtils.isEmpty(src_pdf)) {
                    currentInfo.setFuncPdfPath(src_pdf.replace(currentInfo.getVersionName(), destVersion));
                }
                for (DiagnosticPackageCultureInfo culture : currentInfo.getCultureInformationList()) {
                    String src_culture_pdf = culture.getFuncPdfPath();
                    if (!TextUtils.isEmpty(src_culture_pdf)) {
                        culture.setFuncPdfPath(src_culture_pdf.replace(currentInfo.getVersionName(), destVersion));
                    }
                }
                // Re-parsing the install path for destVersion gives the info that is merged over
                // the cached entry. updateDependents then receives the rewritten currentInfo, so
                // dependents pick up its new entry assembly.
                DiagnosticPackageInfo upInfo = new DiagnosticPackageParserV1(currentInfo.getInstallPath(), DeviceInfo.getModel(context),
                        currentInfo.getSelectedCulture(), destVersion, installMode).parsePackage();
                cache.mergeInfo(upInfo, true);
                this.updateDependents(currentInfo);

                // Deletes the files that MultiFileFilter matches for the lower-cased culture
                // prefix plus an underscore, inside the folder named by currentInfo's version
                // name.
                String lang = CommonUtils.reverseCulture(currentInfo.getSelectedCulture()).toLowerCase(Locale.ENGLISH) + "_";
                File langFFolder = new File(currentInfo.getInstallPath() + File.separator + currentInfo.getVersionName());
                File[] langFiles = langFFolder.listFiles(new MultiFileFilter(lang, 2));
                if (langFiles != null) {
                    for (File f : langFiles) {
                        FileUtils.deleteFile(f.getPath());
                    }
                }
                FileUtils.deleteFile(tmpFile);
            }
        } else {
            // For a full install, a <CodeNo>_UNZIP.temp file in installRoot holds
            // LanguageCode=Vversion while extraction runs, and it is deleted afterward. If
            // unzipFile throws, the deletion is skipped and the file remains. Example: Version 2.1
            // is written as V2.1, while v2.1 is kept as given.
            String tempFile = installRoot + File.separator + userState.getRemotePackageInfo().CodeNo + "_UNZIP.temp";
            String tempV = userState.getRemotePackageInfo().Version;
            if (!StringChecks.startWithIgnoreCase(tempV, "V")) tempV = "V" + tempV;
            FileUtils.writeFile(tempFile, userState.getRemotePackageInfo().LanguageCode + "=" + tempV);
            files = ArchiveUtils.unzipFile(zipFile, fInstallRoot);
            FileUtils.deleteFile(tempFile);
            DiagLog.dd("%s.doPackageInstallV1 unzip finished...%d files", "PackageInstaller", files.size());
        }

        // The extracted files decide the layout. If no file passes the filter, the first directory
        // directly inside installRoot becomes the target with hasCfg false. Otherwise the first
        // match is the version folder, its parent is the package path, and its name is the
        // version.
        List<File> rootFolders = files.stream().filter(com.alibaba.fastjson2.util.c_2.g).collect(Collectors.toList());
        if (rootFolders.isEmpty()) {
            // File.getParent never ends with a separator, so a trailing one is trimmed before the
            // comparisons below.
            if (installRoot.endsWith(File.separator)) installRoot = installRoot.substring(0, installRoot.length() - 1);

            String rootFolder = "";
            for (File f : files) {
                if (f.isDirectory() && !f.getPath().equals(installRoot)
                        && f.getParent().equals(installRoot)) {
                    rootFolder = f.getPath();
                    break;
                }
            }

            target = new InstallTarget(rootFolder, null, false, "", files);
        } else {
            File rootFolder = rootFolders.get(0);
            String version = rootFolder.getName();
            // 取与版本目录同级的cfg文件名作为语言
            String cultureName = this.culture;
            // The culture comes from a file beside the version folder that FileUtils.isCfgFile
            // accepts, lower-cased and without its extension; for example, EN.cfg gives en.
            // Without such a file the installer's current culture is used.
            for (File f : files) {
                if (f.getParent().equals(rootFolder.getParent()) && FileUtils.isCfgFile(f)) {
                    cultureName = f.getName().substring(0, f.getName().lastIndexOf(".")).toLowerCase(Locale.ENGLISH);
                    break;
                }
            }

            target = new InstallTarget(rootFolder.getParent(), version, true, cultureName, files);
        }

        // Only a target with hasCfg continues; other layouts fall through to the exception at the
        // end of the method.
        if (target.hasCfg) {

            Log.d("PackageInstaller","doPackageInstallV1 diagnosis");
            packageInfo.Version.startsWith("V");

            Objects.requireNonNull(helper);
            String orgVersion = oldInfo == null ? "" : oldInfo.getVersionName();

            String path = target.path;
            String version = target.name;
            String cultureName = target.cultureName;

            try {
                // Renaming failures are printed and do not stop the install.
                uppercaseFileNames(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            DiagLog.ii("%s.doInstallSchemaV1 start...%s", "PackageInstaller", path);
            Log.d("PackageInstaller","doInstallSchemaV1 start:"+path);
            File[] versionList = new File(path).listFiles();
            String versionPath = path+File.separator+version;
            try {
                // When no version name is known, the highest v-prefixed subdirectory is chosen by
                // parsing the text after its first character as a float; for example, V2.0 wins
                // over V1.5. A name that fails to parse ends the scan, and the choice made so far
                // is kept.
                if (TextUtils.isEmpty(version) && versionList != null) {
                    // 取最高版本的目录
                    String latestVersion = version;
                    for (File i : versionList) {
                        if (!i.isFile()) {
                            if (i.getName().toLowerCase(Locale.ENGLISH).startsWith("v")) {
                                if (TextUtils.isEmpty(latestVersion)) {
                                    latestVersion = i.getName();
                                    versionPath = i.getAbsolutePath();
                                } else {
                                    float cur = Float.parseFloat(latestVersion.substring(1));
                                    float d = Float.parseFloat(i.getName().substring(1));
                                    if (cur < d) {
                                        latestVersion = i.getName();
                                        versionPath = i.getAbsolutePath();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // hasCreate stays true unless license generation has to be retried and the retry
            // fails. A missing serial number, or a version folder without matching entries, lets
            // the install go on without a license.
            boolean hasCreate = true;

            if (!TextUtils.isEmpty(versionPath)) {

                String serialNo = DeviceInfo.getSerialNo(context);
                // 如果序列号为空就从全局变量里面获取序列号
                if (TextUtils.isEmpty(serialNo)) serialNo = DeviceInfo.getSerialNo(AppContext.getContext());

                if (TextUtils.isEmpty(serialNo)) {
                    DiagLog.ee("%s generate license error, serial no is empty...", "PackageInstaller");
                } else {
                    File vf = new File(versionPath);

                    // A license is handled only when the version folder lists at least one entry
                    // accepted by LibScanFilter.LIBSCAN_FILTER. A license.dat that exists and
                    // validates for this serial is kept; otherwise one is generated, and after a
                    // failed attempt a second attempt decides hasCreate.
                    String[] libs = vf.list(LibScanFilter.LIBSCAN_FILTER);
                    boolean hasLicense = libs != null && libs.length > 0;
                    if (hasLicense) {
                        if (!new File(versionPath + "/license.dat").exists() || !PackageTool.ValidateLicense(versionPath, serialNo)) {
                            if (!PackageTool.GenerateLicense(versionPath, serialNo)) {
                                hasCreate = PackageTool.GenerateLicense(versionPath, serialNo);
                                DiagLog.ee("%s generate license error, VersionPath: %s, SerialNo: %s...", "PackageInstaller",
                                        versionPath, serialNo);
                            }
                        }
                    }
                }
            }

            if (!hasCreate) {
                DiagLog.ee("%s.doInstallSchemaV1, generate license file failed...", "PackageInstaller");
                throw new Exception("generate license file failed.");
            }

            // Parses the installed package for the chosen path, culture and version. The record
            // then stores oldInfo's version as the previous one, and fillStoreInfo adds size and
            // install time when a record file exists for the installer culture.
            DiagnosticPackageInfo packageInfo2 = new DiagnosticPackageParserV1(path, DeviceInfo.getModel(context),

                    cultureName, version, installMode).parsePackage();

            Log.d("PackageInstaller","doInstallSchemaV1, create Record PackageInfo:"+packageInfo2.getApplicationId());
            createRecordWithSize(packageInfo2.getApplicationId(), target.name, orgVersion, target.cultureName, target.files, null, userState);
            fillStoreInfo(packageInfo2, null, this.culture);

            Log.d("PackageInstaller","doInstallSchemaV1, Text:"+packageInfo2.getText());
            // A parsed package without display text is rejected, even though its record has
            // already been written.
            if (TextUtils.isEmpty(packageInfo2.getText())) {
                DiagLog.ee("%s.doInstallSchemaV1 error, package has no text...%s", "PackageInstaller",
                        packageInfo2.getApplicationId());
                throw new Exception("package invalid, text is empty.");
            }

            DiagLog.ii("%s.doInstallSchemaV1, sync package info start...%s", "PackageInstaller",
                    packageInfo2.getApplicationId());

            // Forced installs skip the dependency check. Dependents are updated first, and an
            // empty entry assembly is borrowed from the first listed dependency whose cached entry
            // has one, before add2 registers the package.
            if (forced) {
                updateDependents(packageInfo2);

                String[] dependencies = packageInfo2.getDependencies();
                // 记录 dependencies 有值时，entryAssembly赋值处理，若无值则不处理
                if (dependencies != null && dependencies.length != 0) {
                    DiagnosticPackageInfo firstDependencyPackage = null;
                    for (String dependencyAppId : dependencies) {
                        DiagnosticPackageInfo dependencyPackage = cache.findPackage(dependencyAppId);
                        if (dependencyPackage != null && !TextUtils.isEmpty(dependencyPackage.getEntryAssembly())) {
                            //  当前apk包id，缓库中存在id,并且缓库中存在该id的数据集合，则优先使用该 依赖apk包的dll集合 并跳出循环
                            firstDependencyPackage = dependencyPackage;
                            break;
                        }
                    }

                    if (firstDependencyPackage != null && TextUtils.isEmpty(packageInfo2.getEntryAssembly())) {
                        //  赋值依赖首个配置的dll路径
                        packageInfo2.setEntryAssembly(firstDependencyPackage.getEntryAssembly());
                    }
                }

                cache.add2(packageInfo2);
                DiagLog.ii("%s.doInstallSchemaV1 successful(force)...%s", "PackageInstaller",
                        packageInfo2.getApplicationId());
                Log.d("PackageInstaller","doInstallSchemaV1, sync package info successful:"+packageInfo2.getApplicationId());
            } else {
                // 检查依赖项是否安装
                List<String> notResdys = new ArrayList<>();
                String[] dependencies = packageInfo2.getDependencies();
                // 记录 dependencies 有值时，entryAssembly赋值处理，若无值则不处理
                if (dependencies != null && dependencies.length != 0) {
                    // Dependencies are checked only when link info exists and is not of JSON type.
                    // Each must be installed for the package's selected culture, and missing ones
                    // are collected. Only when none are missing is an empty entry assembly taken
                    // from the first listed dependency.
                    DiagnosticPackageManager.LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(packageInfo2);
                    if (linkInfo != null && linkInfo.type != DiagnosticPackageManager.LinkType.JSON) {

                        boolean depsReady = true;
                        for (String dep : dependencies) {
                            DiagnosticPackageInfo depPackage = cache.findInstalledPackage(packageInfo2.getSelectedCulture(), dep);
                            if (depPackage == null) {
                                depsReady = false;
                                notResdys.add(dep);
                            }
                        }

                        if (depsReady && TextUtils.isEmpty(packageInfo2.getEntryAssembly())) {
                            DiagnosticPackageInfo firstDependencyPackage = cache.findPackage(dependencies[0]);
                            Log.d("PackageInstaller","firstDependencyPackage==null:"+(firstDependencyPackage==null));
                            if (firstDependencyPackage != null) {
                                packageInfo2.setEntryAssembly(firstDependencyPackage.getEntryAssembly());
                            }
                        }
                    }
                }

                // With missing dependencies the package is still merged into the cache. Then
                // DependencyNotReadyException carries the missing ids and the info, which
                // InstallTask reports as status 1 with the ids as JSON.
                if (notResdys.size() != 0) {
                    cache.mergeInfo(packageInfo2, false);
                    DiagLog.ee("%s.doInstallSchemaV1 error, dependencies not ready...%s", "PackageInstaller",
                            packageInfo2.getApplicationId());
                    Log.d("PackageInstaller","doInstallSchemaV1, sync package info error:"+packageInfo2.getApplicationId());
                    throw new DependencyNotReadyException(notResdys, packageInfo2);
                }

                // On success, dependents are updated before add2 registers the package.
                this.updateDependents(packageInfo2);
                cache.add2(packageInfo2);
                DiagLog.ii("%s.doInstallSchemaV1 successful...%s", "PackageInstaller",
                        packageInfo2.getApplicationId());
                Log.d("PackageInstaller","doInstallSchemaV1, sync package info successful:"+packageInfo2.getApplicationId());
            }

            // 删除旧版本
            if (oldInfo != null) {
                // Old-version cleanup. A single-culture package loses its whole old version
                // folder. Otherwise only files whose upper-cased names start with the old selected
                // culture prefix plus _ or . are removed. The folder itself goes only when at most
                // one _DATA.MDB file and no link.json or link.txt were found; for example, two
                // _DATA.MDB files keep the folder.
                String deleteFolder = oldInfo.getInstallPath() + File.separator + oldInfo.getVersionName();
                if (oldInfo.getCultureInformationList().length == 1) {
                    FileUtils.deleteDirectory(deleteFolder);
                } else {
                    String currentCulture = oldInfo.getSelectedCulture();
                    deleteFolder = oldInfo.getInstallPath() + File.separator + oldInfo.getVersionName();
                    List<File> files2 = new ArrayList<>();
                    FileUtils.getListFiles(deleteFolder, files2);

                    String lang = CommonUtils.reverseCulture(currentCulture) + "_";
                    String lang2 = CommonUtils.reverseCulture(currentCulture) + ".";

                    int mdbCount = 0;
                    boolean deleteFolder2 = true;

                    // mdbCount counts every _DATA.MDB file seen, including ones deleted in this
                    // same loop.
                    for (int i = 0; i < files2.size(); i++) {
                        String key = files2.get(i).getName().toUpperCase(Locale.ENGLISH);
                        if (key.endsWith("_DATA.MDB")) {
                            mdbCount++;
                        }
                        if (key.equalsIgnoreCase("link.json") || key.equalsIgnoreCase("link.txt")) {
                            deleteFolder2 = false;
                        }

                        if (key.startsWith(lang) || key.startsWith(lang2)) {
                            FileUtils.deleteFile(files2.get(i).getPath());
                        }
                    }

                    // 如果mdb别说和link文件都没有了,则删除文件夹
                    if (mdbCount <= 1 && deleteFolder2) {
                        FileUtils.deleteDirectory(deleteFolder);
                    }
                }
            }

            return packageInfo2;
        }

        // Reached when the target has no hasCfg; InstallTask catches it as a generic failure with
        // no package.
        throw new NullPointerException();
    }

    /**
     * Registers a package whose files are already on disk instead of unzipping. The package must
     * be cached for the current culture. Its store size comes from the store record, from a
     * matching listed record, or from the measured size of installPath/version, and a new record
     * is written with the previous version.
     */
    @NonNull
    public final DiagnosticPackageInfo installFromLocal(@NonNull InstallerUserState userState) {
        Log.d("PackageInstaller","doPackageInstallV1FromLocal....");
        String cid = userState.getRemotePackageInfo().CodeNo;
        String version = userState.getRemotePackageInfo().Version;
        // Version 2.1 becomes V2.1 so it matches the folder name; v2.1 is left as is.
        if (!TextFormat.toLowerCase(version).startsWith("v")) {
            version = "V" + version;
        }

        DiagnosticPackageInfo packageInfo = cache.findPackageForCulture(culture, cid);
        String path = packageInfo.getInstallPath() + File.separator + version;

        StorePackageInfo storeInfo = this.cache.readStorePackageInfo(cid,this.cache.culture);
        // 判断storeInfo是否为null
        boolean hasStoreInfo = storeInfo != null;
        StorePackageInfo[] installedStoreList = this.cache.listStorePackages(culture, cid);

        String lastVersion = null;
        // Without a current store record, the first listed record whose version ends with the
        // remote version supplies the size; for example, V2.1 ends with 2.1. When none matches,
        // the directory is measured on disk.
        if (storeInfo == null) {
            if (!ArrayUtil.isNullOrEmpty(installedStoreList)) {
                for (StorePackageInfo f : installedStoreList) {
                    if (f.version.endsWith(userState.getRemotePackageInfo().Version)) {
                        packageInfo.setStoreSize(f.size);
                        // 找到目标，赋值，跳出循环
                        storeInfo = f;
                        break;
                    }
                }
            }

            if (storeInfo == null) {
                long packageSize = FileUtils.calculateTotalSize(path);
                packageInfo.setStoreSize(packageSize);
            }
        } else {
            lastVersion = storeInfo.version;
            // An existing record fills the size only when the package info has a size of 0.
            if (packageInfo.getStoreSize() == 0) {
                packageInfo.setStoreSize(storeInfo.size);
            }
        }

        // A record found in the list still counts as the previous version here, even though
        // lastVersion stays null for it.
        String orgVersion = storeInfo == null ? "" : storeInfo.version;
        Log.d("PackageInstaller","doPackageInstallV1FromLocal createRecordPackageInfo....");
        createRecord(packageInfo.getApplicationId(), packageInfo.getVersionName(), orgVersion, this.culture, packageInfo.getStoreSize(), userState);

        boolean found = false;
        // Runs only when a store record existed at the start. After createRecord the list is read
        // again, and if no entry still has lastVersion, the directory at path is deleted.
        if (!ArrayUtil.isNullOrEmpty(installedStoreList) && hasStoreInfo) {
            StorePackageInfo[] storeList = this.cache.listStorePackages(culture, cid);
            for (StorePackageInfo storePackageInfo : storeList) {
                if (storePackageInfo.version.equals(lastVersion)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                FileUtils.deleteDirectory(path);
            }
        }

        return packageInfo;
    }

    /**
     * Sums the store size of both lists. installV1 passes null as files2 for full installs and the
     * copied old files for partial updates.
     */
    public final void createRecordWithSize(String appId, String version, String orgVersion,
                                      @NonNull String culture, List<File> files, List<File> files2,
                                      InstallerUserState userState) {
        long fSize = DiagnosticPackageInfo.calculateStoreSize(files);
        long fSize2 = DiagnosticPackageInfo.calculateStoreSize(files2);
        createRecord(appId, version, orgVersion, culture, fSize + fSize2, userState);
    }

    /**
     * Writes a key=value record at serial dir/culture/appId. Example: version V2.1, oVersion V2.0
     * and size 1024 give lastversion=V2.0, version=V2.1, size=1024 and a createtime in
     * milliseconds. createtime comes from the remote AddTime, or from the current time when the
     * user state has no remote info. An oVersion equal to version is cleared, so a reinstall
     * records no previous version.
     */
    public final void createRecord(String appId, String version, String oVersion, String language, long fileSize, InstallerUserState userState) {
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(oVersion) &&
                TextUtils.equals(version, oVersion)) {
            oVersion = "";
        }

        String recordPath = DiagnosisDirs.getVcisSerialDir(this.context) +
                File.separator + CommonUtils.reverseCulture(language) + File.separator + appId;

        StringBuilder sb = new StringBuilder();
        sb.append("lastversion").append("=").append(oVersion).append("\n");
        sb.append("version").append("=").append(version).append("\n");
        sb.append("size").append("=").append(fileSize).append("\n");
        sb.append("createtime").append("=").append(userState.getRemotePackageInfo() != null ?
                userState.getRemotePackageInfo().AddTime.getTime() : System.currentTimeMillis()).append("\n");

        String description = sb.toString();
        DiagnosticPackageInfo.createRecordPackageInfo(recordPath, description);
    }

    /**
     * Removes the selected culture from an installed package and keeps the others. It deletes the
     * culture's prefixed files and its .cfg file, and removes the version folder under the same
     * data-file and link-file rule as installV1. It then drops the culture from both arrays, makes
     * the first remaining culture the selected one, copies that culture's display fields, and
     * merges the info into the cache.
     */
    public final void uninstallCulture(@NonNull DiagnosticPackageInfo packageInfo) {
        String currentCulture = packageInfo.getSelectedCulture();
        String deleteFolder = packageInfo.getInstallPath() + File.separator + packageInfo.getVersionName();
        List<File> files2 = new ArrayList<>();
        FileUtils.getListFiles(deleteFolder, files2);

        String lang = CommonUtils.reverseCulture(currentCulture) + "_";
        String lang2 = CommonUtils.reverseCulture(currentCulture) + ".";

        // The culture's .cfg file sits in the install path root rather than the version folder, so
        // it is added to the scan list to go through the same prefix test.
        String cfgFile = packageInfo.getInstallPath() + File.separator + lang2.toLowerCase(Locale.ENGLISH) + "cfg";
        files2.add(new File(cfgFile));

        int mdbCount = 0;
        boolean deleteFolder2 = true;

        for (int i = 0; i < files2.size(); i++) {
            String key = files2.get(i).getName().toUpperCase(Locale.ENGLISH);
            if (key.endsWith("_DATA.MDB")) {
                mdbCount++;
            }
            if (key.equalsIgnoreCase("link.json") || key.equalsIgnoreCase("link.txt")) {
                deleteFolder2 = false;
            }

            if (key.startsWith(lang) || key.startsWith(lang2)) {
                FileUtils.deleteFile(files2.get(i).getPath());
            }
        }

        // 如果mdb别说和link文件都没有了,则删除文件夹
        if (mdbCount <= 1 && deleteFolder2) {
            FileUtils.deleteDirectory(deleteFolder);
        }

        String[] cultures = packageInfo.getCultures();
        // Both arrays shrink by exactly one, so the selected culture must appear once in each and
        // at least one other culture must remain. InstallTask calls this only when cultures is
        // non-null, its length is not 1, and not all cultures are being removed.
        String[] cultures2 = new String[cultures.length - 1];
        for (int i = 0, index = 0; i < cultures.length; i++) {
            if (!cultures[i].equals(currentCulture)) {
                cultures2[index] = cultures[i];
                index++;
            }
        }
        packageInfo.setCultures(cultures2);

        // set culture information
        DiagnosticPackageCultureInfo[] cultureInfos = packageInfo.getCultureInformationList();
        DiagnosticPackageCultureInfo[] cultureInfos2 = new DiagnosticPackageCultureInfo[cultureInfos.length - 1];
        for (int i = 0, index = 0; i < cultureInfos.length; i++) {
            if (!cultureInfos[i].getCulture().equals(currentCulture)) {
                cultureInfos2[index] = cultureInfos[i];
                index++;
            }
        }
        packageInfo.setCultureInformationList(cultureInfos2);

        packageInfo.setSelectedCulture(cultures2[0]);

        packageInfo.setText(cultureInfos2[0].getText());
        packageInfo.setIconPath(cultureInfos2[0].getIconPath());
        packageInfo.setTopMenuPath(cultureInfos2[0].getTopMenuPath());
        packageInfo.setKeywords(cultureInfos2[0].getKeywords());
        packageInfo.setDescription(cultureInfos2[0].getDescription());
        packageInfo.setFuncPdfPath(cultureInfos2[0].getFuncPdfPath());

        cache.mergeInfo(packageInfo, true);
    }

    /**
     * Pushes an installed package's entry assembly to cached packages of the current culture that
     * list it as a dependency. A dependent whose entry assembly contains this appId after its
     * first character, or that has none, takes the new value; any other dependent keeps its own.
     * Every dependent is merged back into the cache. Nothing happens when the package has no entry
     * assembly.
     */
    public final void updateDependents(@NonNull DiagnosticPackageInfo packageInfo) {
        if (TextUtils.isEmpty(packageInfo.getEntryAssembly()))
            return;

        DiagnosticPackageInfo[] ordinaryList = cache.filterByCulture(this.culture);
        if (ordinaryList.length == 0)
            return;

        for (int i = 0; i < ordinaryList.length; i++) {
            DiagnosticPackageInfo package_ = ordinaryList[i];
            if (package_ == null)
                continue;

            String[] dependencies = package_.getDependencies();
            if (dependencies == null || dependencies.length == 0) {
                continue;
            }

            boolean dependent = false;
            for (String depApp : dependencies) {
                if (depApp.equals(packageInfo.getApplicationId())) {
                    dependent = true;
                    break;
                }
            }

            if (dependent) {
                if (!TextUtils.isEmpty(package_.getEntryAssembly()) &&
                        package_.getEntryAssembly().indexOf(packageInfo.getApplicationId()) > 0) {
                    DiagLog.ii("%s update so path...%s", "PackageInstaller",
                            package_.getApplicationId());
                    package_.setEntryAssembly(packageInfo.getEntryAssembly());
                } else if (TextUtils.isEmpty(package_.getEntryAssembly())) {
                    DiagLog.ii("%s set so path...%s", "PackageInstaller",
                            package_.getApplicationId());
                    package_.setEntryAssembly(packageInfo.getEntryAssembly());
                }
                cache.mergeInfo(package_, false);
            }
        }
    }

    @Override
    public final String getCulture() {
        return this.culture;
    }

    /**
     * A repeat of the current non-empty culture is ignored. Any other value, including when the
     * stored culture is empty, is stored and passed to the cache.
     */
    @Override
    public final void setCulture(String culture) {
        if (!TextUtils.isEmpty(this.culture) && culture.equals(this.culture)) {
            return;
        }

        this.culture = culture;
        cache.setCulture(culture);
    }

    /**
     * When no store info is given, reads the record file for this culture and appId if it exists.
     * Size and install time are then copied, with the createtime milliseconds turned into a Date.
     * Without any record the package info is left unchanged.
     */
    public static void fillStoreInfo(DiagnosticPackageInfo packageInfo, StorePackageInfo storeInfo, String culture) {
        if (storeInfo == null) {
            String appId = packageInfo.getApplicationId();
            String filePath = DiagnosisDirs.getVehicleFilePath(AppContext.getContext(), culture, appId);
            if (FileUtils.fileExists(filePath))
                storeInfo = DiagnosticPackageInfo.readRecordPackageInfo(filePath);
        }

        if (storeInfo == null) return;

        packageInfo.setStoreSize(storeInfo.size);
        packageInfo.setInstallTime(new Date(storeInfo.createtime));
    }

    /**
     * Deletes per-culture record files for appId. With allCultures it deletes every culture's file
     * and returns true whatever the deletions did; otherwise it deletes only the installer
     * culture's file and returns that deletion's result.
     */
    public final boolean deletePackageFiles(DiagnosticPackageInfo packageInfo, String appId, boolean allCultures) {
        if (allCultures) {
            for (String culture : packageInfo.getCultures()) {
                String filePath = DiagnosisDirs.getVehicleFilePath(AppContext.getContext(), culture, appId);
                FileUtils.deleteFile(filePath);
            }
            return true;
        }

        String filePath = DiagnosisDirs.getVehicleFilePath(AppContext.getContext(), this.culture, appId);
        return FileUtils.deleteFile(filePath);
    }

    /**
     * 安装开始
     */
    public static final class InstallTask implements Runnable {
        public InstallRequest request;
        public PackageInstaller installer;

        public InstallTask(InstallRequest request, PackageInstaller installer) {
            this.request = request;
            this.installer = installer;
        }

        /**
         * Runs one request on the worker thread and ends by notifying listeners, except for copy
         * installs. Installs go to installFromLocal when the remote info is flagged installLocal,
         * and otherwise to installV1 for SchemaV1. Uninstalls parse the appId JSON and remove one
         * or several packages.
         */
        @Override
        public final void run() {
            PackageInstaller installer = this.installer;
            InstallRequest request = this.request;

            Objects.requireNonNull(installer);
            if (request != null) {
                DiagnosticPackageInfo package_;
                String errorMsg = "";
                if (request.isInstallOperation) {
                    // Status n starts at 2 and stays there for a generic exception or an
                    // IOException without ENOSPC. Success sets 0, missing dependencies set 1, and
                    // an out-of-space IOException sets 3.
                    Integer n = 2;
                    String archiveFile = request.archiveFile;
                    String installRoot = request.installRoot;
                    String schema = request.schema;
                    String userData = request.userData;
                    boolean forced = request.forced;

                    // Copy-install requests skip this block, so nothing is installed and no event
                    // is sent for them.
                    if (!request.isCopyInstall) {
                        if (TextUtils.isEmpty(installRoot))
                            installRoot = DiagnosisDirs.getVehiclesDir(installer.context);

                        // Empty userData leaves userState null; the SchemaV1 path then throws, and
                        // the generic catch reports the failure.
                        InstallerUserState userState = null;
                        if (!TextUtils.isEmpty(userData))
                            userState = InstallerUserState.fromString(userData);
                        // The helper is created here because installV1 requires it; it stays on
                        // the installer for later tasks.
                        if (installer.helper == null) {
                            installer.helper = new VehicleCache();
                            installer.helper.clear();
                        }

                        DiagLog.ii("%s.doPackageInstall %s", "PackageInstaller", archiveFile);

                        try {
                            if (schema.equals("SchemaV1")) {
                                if (userState.getRemotePackageInfo().installLocal)
                                    package_ = installer.installFromLocal(userState);
                                else
                                    package_ = installer.installV1(archiveFile, installRoot, forced, userState);
                            } else {
                                // Schemas other than SchemaV1 return no package yet still set
                                // status 0.
                                package_ = null;
                            }

                            n = 0;
                        } catch (DependencyNotReadyException ex) {
                            ex.printStackTrace();
                            package_ = ex.getPackageInfo();
                            errorMsg = JSON.toJSONString(ex.getNotReadyDependencies());
                            n = 1;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Log.e("PackageInstaller","Exception:doPackageInstall ex3: "+ ex.getMessage());
                            if (!TextUtils.isEmpty(ex.getMessage()) && ex.getMessage().indexOf("ENOSPC") > -1) {
                                n = 3;
                            }
                            package_ = null;
                            errorMsg = ex.getMessage();
                        } catch (Exception ex) {
                            Log.e("PackageInstaller","Exception:doPackageInstall ex2: "+ ex.getMessage());
                            ex.printStackTrace();
                            package_ = null;
                            errorMsg = ex.getMessage();
                        }

                        // An archive whose parent folder equals the vehicles directory with its
                        // /Vehicles part removed is reported as INSTALL_LOCAL.
                        boolean isLocal = false;

                        if (!TextUtils.isEmpty(archiveFile)) {
                            String vehiclesDir = DiagnosisDirs.getVehiclesDir(installer.context).replace("/Vehicles", "");
                            File archiveFileInfo = new File(archiveFile);
                            try {
                                isLocal = archiveFileInfo.getParent().equals(vehiclesDir);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        String category = isLocal ? "INSTALL_LOCAL" : "INSTALL_NORMAL";

                        // The trailing two counts are 1 and 0 when a package info came back,
                        // including the missing-dependency case, and 0 and 1 otherwise.
                        DiagnosticPackageInstallerEventArguments args = new DiagnosticPackageInstallerEventArguments("Install",
                                category,
                                archiveFile,
                                package_ == null ? null : package_.getApplicationId(),
                                package_,
                                n,
                                errorMsg,
                                userData,
                                1,
                                package_ == null ? null : package_.getText(),
                                "COMPLETED",
                                package_ == null ? 0 : 1,
                                package_ == null ? 1 : 0
                        );

                        // partialUpdate is reported from the user state even when the install
                        // failed.
                        boolean isPartiaUpdatel = false;
                        if (userState != null && userState.getRemotePackageInfo() != null &&
                                userState.getRemotePackageInfo().partialUpdate) {
                            isPartiaUpdatel = true;
                        }
                        args.setPartialUpdate(isPartiaUpdatel);

                        installer.notifyListeners(args);
                    }

                    return;
                }

                String appIdData = request.appId;
                String userData = request.userData;

                // ids holds one id or several joined by commas, and a type of true removes all
                // cultures.
                JSONObject json = JSON.parseObject(appIdData);
                String appIds = json.getString("ids");
                boolean allCultures = json.getBoolean("type");

                int indexOf = appIds.indexOf(44);
                // isBatch needs indexOf to return a position above zero; no match (-1) or a match
                // at the very start takes the single-id path below.
                boolean isBatch = indexOf > 0;

                if (isBatch) {
                    if (!TextUtils.isEmpty(appIds)) {
                        String[] appIdArray = appIds.split(",");

                        String path = "";
                        String codeNos = "";
                        String texts = "";
                        int count1 = 0;

                        // Each id is removed from the cache before its files are handled, and ids
                        // not found in the cache are skipped and not counted. Paths, ids and texts
                        // accumulate as comma-terminated strings.
                        for (String id : appIdArray) {
                            DiagnosticPackageInfo package2 = installer.cache.remove(id);
                            if (package2 != null) {
                                path = path + package2.getInstallPath() + ",";
                                codeNos = codeNos + id + ",";
                                texts = texts + package2.getText() + ",";
                                count1++;

                                // 仅删除当全部语言被删除的时候才删除对应的包信息
                                if (package2.getCultures() == null || package2.getCultures().length == 1 || allCultures) {
                                    // Runs when cultures is null, has exactly one entry, or all
                                    // cultures are requested; otherwise uninstallCulture drops
                                    // only the selected culture.
                                    FileUtils.deleteDirectory(package2.getInstallPath());
                                } else {
                                    installer.uninstallCulture(package2);
                                }

                                // appId 路径删除逻辑
                                installer.deletePackageFiles(package2, id, allCultures);
                            }
                        }

                        // One UninstallBatch event covers all ids, with count1 as the number
                        // actually removed from the cache.
                        DiagnosticPackageInstallerEventArguments batchArgs = new DiagnosticPackageInstallerEventArguments(
                                "UninstallBatch", "uninstall",
                                TextUtils.isEmpty(path) ? null : androidx.activity.b_2.k(path, 1, 0),
                                TextUtils.isEmpty(codeNos) ? null : androidx.activity.b_2.k(codeNos, 1, 0),
                                null,
                                0,
                                null,
                                userData,
                                count1,
                                TextUtils.isEmpty(texts) ? null : androidx.activity.b_2.k(texts, 1, 0),
                                "COMPLETED",
                                count1,
                                0
                        );
                        installer.notifyListeners(batchArgs);
                    }
                    return;
                }

                // A single uninstall removes the cache entry only when the whole install directory
                // is deleted. A culture-only uninstall keeps the reduced entry, which
                // uninstallCulture merges back.
                package_ = installer.cache.findPackage(appIds);
                if (package_ != null) {
                    // 仅删除当全部语言被删除的时候才删除对应的包信息
                    if (package_.getCultures() == null || package_.getCultures().length == 1 || allCultures) {
                        FileUtils.deleteDirectory(package_.getInstallPath());
                        installer.cache.remove(appIds);
                    } else {
                        installer.uninstallCulture(package_);
                    }

                    // appId 路径删除逻辑
                    installer.deletePackageFiles(package_, appIds, allCultures);
                }

                // The event is sent even when the id was not cached; it then has a null path and
                // package, and the id itself as text.
                DiagnosticPackageInstallerEventArguments uninstallArgs = new DiagnosticPackageInstallerEventArguments("Uninstall", "uninstall",
                        package_ == null ? null : package_.getInstallPath(),
                        appIds,
                        package_,
                        0,
                        null,
                        userData,
                        1,
                        package_ == null ? appIds : package_.getText(),
                        "COMPLETED",
                        1,
                        0
                );
                installer.notifyListeners(uninstallArgs);
            }
        }
    }

    /**
     * Carries one queued operation. Install fields are filled by install() or handleMessage, while
     * uninstalls use only userData and appId. forced and isCopyInstall are boxed and get unboxed
     * in InstallTask, so install requests must set them.
     */
    public static final class InstallRequest implements Serializable {
        public boolean isInstallOperation;
        // install
        public String archiveFile;
        public String installRoot;
        public String schema;
        public String userData;
        public Boolean forced;
        public Boolean isCopyInstall;
        public String category;
        // uninstall
        public String appId;
    }

    /**
     * Describes where the extracted files landed. path is the package folder and name is the
     * version folder or null. hasCfg tells whether a version-folder layout was found, cultureName
     * is the chosen culture, and files lists everything extracted.
     */
    public static final class InstallTarget {
        public String path;
        public String name;
        public boolean hasCfg;
        public String cultureName;
        public List<File> files;

        public InstallTarget(String path, String name, boolean hasCfg, String cultureName, List<File> files) {
            this.path = path;
            this.name = name;
            this.hasCfg = hasCfg;
            this.cultureName = cultureName;
            this.files = files;
        }
    }
}
