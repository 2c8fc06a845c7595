/*
 * Describes one installed diagnostic package as a serializable bean that fastjson reads and writes
 * through parseJSON and toJSON. It also offers static helpers for the package folders on disk.
 * Version folders are recognised by a leading "v" and sorted newest first, and getEntryAssembly
 * uses that order to find a version folder holding the data file for the selected culture.
 * isLocalPackageValid checks the install path and entry assembly against the file system.
 * toSimplifyObjects reduces the bean and its dependency summaries to plain maps, with paths cut to
 * the part after "Vehicles".
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson2.util.c_2;
import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.StorePackageInfo;
import com.draronex.diagnostic.framework.CommonUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import datastream.FunctionContext;

import app.archive.FileUtils;

public class DiagnosticPackageInfo implements Serializable {
    public final static String LICENSE_FILENAME = "license.dat";
    private String text;
    private String iconPath;
    private boolean resourcePackage;
    private String applicationId;
    private Date installTime;
    private Boolean locked;
    private String versionName;
    private Integer versionCode;
    private String cultures[];
    private String[] keywords;
    private DiagnosticPackageCultureInfo cultureInformationList[];
    private String[] permissions;
    private String[] dependencies;
    private String schema;
    /**
     * Raw entry assembly path as stored; getEntryAssembly never returns it directly but resolves
     * it per culture through getCultureAssembly.
     */
    private String entryAssembly;
    /**
     * fastjson skips this field when reading, so an object from parseJSON has null
     * dependencySummaries until setDependencySummaries is called.
     */
    @JSONField(deserialize = false)
    private DependencySummary dependencySummaries[];
    private String installPath;
    private Date lastUpdateTime;
    private String description;
    private Boolean keepUpdateHistory;
    private long storeSize;
    private String topMenuPath;
    private Date lastLaunchTime;
    private Boolean running;
    private String funcPdfPath;
    /**
     * Primitive, so it defaults to 0 and getLaunchedTimes boxes it into an Integer that is never
     * null.
     */
    private int launchedTimes;
    /**
     * Culture used by getEntryAssembly; while it is empty, getEntryAssembly returns an empty
     * string whatever entryAssembly holds.
     */
    private String selectedCulture;

    /**
     * The default schema "SchemaV1" is the value isLocalPackageValid treats specially for packages
     * installed outside "Vehicles".
     */
    public DiagnosticPackageInfo() {
        this("SchemaV1");
    }

    public DiagnosticPackageInfo(String schema) {
        this.schema = schema;
    }

    /**
     * 判断文件夹名是否以 "v" 开头（版本文件夹）
     */
    public static boolean isVersionFolder(File childPath) {
        return startsWithVersionPrefix(childPath);
    }

    /**
     * 按版本号从高到低比较两个版本文件夹
     */
    public static int compareVersionFolders(File childPath1, File childPath2) {
        return compareVersionNumbers(childPath1, childPath2);
    }

    /**
     * Returns 0 for a null or empty list; otherwise keeps the files that pass both c_2 filters and
     * sums FunctionContext.folderSize over them.
     */
    public static long calculateStoreSize(List<File> subFiles) {
        if (ArrayUtil.isNullOrEmpty(subFiles)) {
            return 0;
        }

        return subFiles.stream()
                .filter(c_2.l)
                .filter(c_2.m)
                .mapToLong(FunctionContext.folderSize).sum();
    }

    public static void createRecordPackageInfo(String recordPath, String contentInfo) {
        FileUtils.writeFile(recordPath, contentInfo);
    }

    /**
     * Lowercases with the English locale so "V2.0" and "v2.0" both count, whatever the device
     * locale is.
     */
    private static boolean startsWithVersionPrefix(File childPath) {
        String childName = childPath.getName().toLowerCase(Locale.ENGLISH);
        return childName.startsWith("v");
    }

    /**
     * The arguments are swapped in Float.compare so the higher version sorts first: "v3.5" against
     * "v2.0" compares 2.0 with 3.5, returns a negative value and places v3.5 ahead.
     */
    private static int compareVersionNumbers(File versionFile1, File versionFile2) {
        float version1 = parseVersionNumber(versionFile1);
        float version2 = parseVersionNumber(versionFile2);
        return Float.compare(version2, version1);
    }

    /**
     * Drops the first character and parses the rest as a float, so "v2.5" gives 2.5; a name that
     * does not parse, such as "vbeta", gives negative infinity and sorts after every numeric
     * version.
     */
    private static float parseVersionNumber(File versionFile) {
        try {
            return Float.parseFloat(versionFile.getName().substring(1));
        } catch (Exception ignored) {
            return Float.NEGATIVE_INFINITY;
        }
    }

    public static DiagnosticPackageInfo parseJSON(String json) {
        return JSON.parseObject(json, DiagnosticPackageInfo.class);
    }

    public static StorePackageInfo readRecordPackageInfo(String packagePath) {
        return StorePackageInfo.getLocalPackageInfo(packagePath);
    }

    /*
     * 返回路径中 "Vehicles" 之后的部分，未找到时返回 ""
     */
    public static String toSimplifyPath(String path) {
        // Example: "/sdcard/Vehicles/BMW/v1.0" gives "/BMW/v1.0"; only the first occurrence of
        // "Vehicles" counts, and a null or empty path also gives "".
        String vehicles = "Vehicles";
        if (!TextUtils.isEmpty(path)) {
            int idx = path.indexOf(vehicles);
            if (idx != -1) {
                return path.substring(idx + vehicles.length());
            }
        }
        return "";
    }

    /**
     * Every field goes into a new instance, and culture infos and dependency summaries are copied
     * element by element through their own deepCopy. The keywords, cultures, permissions and
     * dependencies arrays and the Date objects are shared with the original.
     */
    public DiagnosticPackageInfo deepCopy() {
        DiagnosticPackageInfo copy = new DiagnosticPackageInfo();
        copy.text = this.text;
        copy.iconPath = this.iconPath;
        copy.topMenuPath = this.topMenuPath;
        copy.keywords = this.keywords;
        copy.description = this.description;
        copy.funcPdfPath = this.funcPdfPath;
        copy.schema = this.schema;
        copy.installPath = this.installPath;
        copy.versionName = this.versionName;
        copy.versionCode = this.versionCode;
        copy.cultures = this.cultures;
        copy.selectedCulture = this.selectedCulture;
        copy.applicationId = this.applicationId;
        copy.installTime = this.installTime;
        copy.lastLaunchTime = this.lastLaunchTime;
        copy.lastUpdateTime = this.lastUpdateTime;
        copy.running = this.running;
        copy.locked = this.locked;
        copy.keepUpdateHistory = this.keepUpdateHistory;
        copy.launchedTimes = this.launchedTimes;
        copy.permissions = this.permissions;
        copy.dependencies = this.dependencies;

        copy.entryAssembly = this.entryAssembly;
        copy.storeSize = this.storeSize;

        // A null or empty source array leaves the copy's array null, so an empty array becomes
        // null in the copy.
        if (!ArrayUtil.isNullOrEmpty(this.cultureInformationList)) {
            copy.cultureInformationList = new DiagnosticPackageCultureInfo[this.cultureInformationList.length];
            for (int i = 0; i < this.cultureInformationList.length; i++) {
                copy.cultureInformationList[i] = this.cultureInformationList[i].deepCopy();
            }
        }

        if (!ArrayUtil.isNullOrEmpty(this.dependencySummaries)) {
            copy.dependencySummaries = new DependencySummary[this.dependencySummaries.length];
            for (int i = 0; i < this.dependencySummaries.length; i++) {
                copy.dependencySummaries[i] = this.dependencySummaries[i].deepCopy();
            }
        }

        copy.resourcePackage = this.resourcePackage;

        return copy;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public DiagnosticPackageCultureInfo[] getCultureInformationList() {
        return cultureInformationList;
    }

    public String[] getCultures() {
        return cultures;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public DependencySummary[] getDependencySummaries() {
        return dependencySummaries;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the culture-resolved path from getCultureAssembly rather than the entryAssembly
     * field.
     */
    public String getEntryAssembly() {
        return getCultureAssembly(selectedCulture);
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public Date getLastLaunchTime() {
        return lastLaunchTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Integer getLaunchedTimes() {
        return launchedTimes;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getSchema() {
        return schema;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public long getStoreSize() {
        return storeSize;
    }

    public String getText() {
        return text;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Case-insensitive suffix check: "Scan_DEMO" counts as a demo, while a null or empty id does
     * not.
     */
    public boolean isDemoPackage() {
        if (TextUtils.isEmpty(getApplicationId())) {
            return false;
        }

        return getApplicationId()
                .toLowerCase(Locale.ENGLISH)
                .endsWith("_demo");
    }

    public Boolean isKeepUpdateHistory() {
        return keepUpdateHistory;
    }

    public Boolean isLocked() {
        return locked;
    }

    public boolean isResourcePackage() {
        return resourcePackage;
    }

    public Boolean isRunning() {
        return running;
    }

    /**
     * Delegates to isLocalPackageValid, which reads the file system.
     */
    public boolean isValid() {
        return DiagnosticPackageInfo.isLocalPackageValid(this);
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCultureInformationList(DiagnosticPackageCultureInfo[] cultureInformationList) {
        this.cultureInformationList = cultureInformationList;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public void setDependencySummaries(DependencySummary[] dependencySummaries) {
        this.dependencySummaries = dependencySummaries;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntryAssembly(String entryAssembly) {
        this.entryAssembly = entryAssembly;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    /**
     * Stores a boxed value, so after this call isKeepUpdateHistory no longer returns null.
     */
    public void setKeepUpdateHistory(boolean keepUpdateHistory) {
        this.keepUpdateHistory = keepUpdateHistory;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setLastLaunchTime(Date lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLaunchedTimes(int launchedTimes) {
        this.launchedTimes = launchedTimes;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setResourcePackage(boolean resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setSelectedCulture(String selectedCulture) {
        this.selectedCulture = selectedCulture;
    }

    public void setStoreSize(long storeSize) {
        this.storeSize = storeSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String toJSON() {
        return JSON.toJSONString(this);
    }

    /*
     * {
     *   text: string,
     *   icon: string,
     *   funcPdfPath: string,
     *   versionName: string,
     *   applicationId: string,
     *   installTime: number,
     *   launchedTimes: number,
     *   storeSize: number,
     *   dependencySummaries: [],
     * }
     */
    public Map<String, Object> toSimplifyObjects() {
        // Builds the map sketched above: launchedTimes and storeSize go in as boxed numbers, and
        // installTime becomes epoch milliseconds, or 0 when unset.
        HashMap<String, Object> map = new HashMap<>();

        map.put("text", this.text);
        map.put("icon", toSimplifyPath(this.iconPath));
        map.put("funcPdfPath", toSimplifyPath(this.funcPdfPath));
        map.put("versionName", this.versionName);
        map.put("applicationId", this.applicationId);
        map.put("launchedTimes", this.launchedTimes);
        map.put("storeSize", this.storeSize);
        map.put("installTime", this.installTime == null ? 0 : this.installTime.getTime());

        // A null summary array makes the key map to null, while an empty array gives an empty
        // list.
        ArrayList<Map<String, Object>> packages = this.dependencySummaries == null
                ? null
                : new ArrayList<>();
        if (this.dependencySummaries != null) {
            for (DependencySummary summary : this.dependencySummaries) {
                packages.add(summary.toSimplifyObjects());
            }
        }
        map.put("dependencySummaries", packages);

        return map;
    }

    /**
     * Example: entryAssembly "/x/Vehicles/A/v2.0/app.bin" first looks for
     * "/x/Vehicles/A/v2.0/<CULTURE>_DATA.MDB", where the culture is passed through
     * CommonUtils.reverseCulture and upper-cased. If that file is missing, it scans the folders of
     * "/x/Vehicles/A" accepted by FileSelectFilter.diagnosticPackageFilter, newest version first.
     * It returns "<folder>/app.bin" for the first folder holding the data file, otherwise the
     * original path.
     */
    private String getCultureAssembly(String culture) {
        String assemblyPath;
        // No selected culture means no assembly: the result is "" even when entryAssembly is set.
        if (TextUtils.isEmpty(culture)) {
            assemblyPath = "";

            return assemblyPath;
        }

        // An empty or null entryAssembly is returned unchanged, since there is no folder to search
        // from.
        if (TextUtils.isEmpty(this.entryAssembly)) {
            return this.entryAssembly;
        }

        File vbinFile = new File(this.entryAssembly);
        culture = CommonUtils.reverseCulture(culture);

        String dataPath = vbinFile.getParent() +
                File.separator +
                culture.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";
        File dataFile = new File(dataPath);
        if (dataFile.exists()) {
            return this.entryAssembly;
        }

        String vecFolder = dataFile.getParent();
        String rootFolder = new File(vecFolder).getParent();
        File rootDir = new File(rootFolder);
        File[] appVerDirs = rootDir.listFiles(FileSelectFilter.diagnosticPackageFilter);
        // listFiles returns null when the folder is not a readable directory; the unresolved path
        // is returned in that case.
        if (appVerDirs == null || appVerDirs.length == 0) {
            return this.entryAssembly;
        }

        // Sorting with compareVersionFolders puts the highest "v" number first, so the newest
        // version holding the data file wins.
        Arrays.sort(appVerDirs, DiagnosticPackageInfo::compareVersionFolders);
        for (int i = 0; i < appVerDirs.length; i++) {
            dataPath = appVerDirs[i].getPath() +
                    File.separator +
                    culture.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";
            dataFile = new File(dataPath);
            if (dataFile.exists()) {
                assemblyPath = appVerDirs[i].getPath() +
                        File.separator +
                        (new File(this.entryAssembly)).getName();

                return assemblyPath;
            }
        }

        return this.entryAssembly;
    }

    /**
     * Checks run in order: non-null info, then a non-empty install path that exists on disk.
     * SchemaV1 packages whose install path lacks "Vehicles" pass at that point. Other packages
     * consult DiagnosticPackageManager.getLinkInfo: with no link info or a TEXT link, the
     * culture-resolved entry assembly must be non-empty, and other link types pass.
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }

        if (TextUtils.isEmpty(packageInfo.getInstallPath())) {
            return false;
        }

        if (!(FileUtils.fileExists(packageInfo.getInstallPath()))) {
            return false;
        }

        if (packageInfo.getSchema().equals("SchemaV1")) {
            if (packageInfo.getInstallPath().indexOf("Vehicles") < 0) {
                return true;
            }
        }

        DiagnosticPackageManager.LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(packageInfo);
        if (linkInfo == null || linkInfo.type == DiagnosticPackageManager.LinkType.TEXT) {
            // Uses getEntryAssembly, so an empty selected culture fails this check even when the
            // entryAssembly field is set.
            if (TextUtils.isEmpty(packageInfo.getEntryAssembly())) {
                return false;
            }
            if (!(FileUtils.fileExists(packageInfo.getInstallPath()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Flat summary of one dependency; toSimplifyObjects shortens its paths the same way the outer
     * class does.
     */
    public static class DependencySummary implements Serializable {
        public String iconPath;
        public String id;
        public String text;
        public String version;
        public String vehicle;
        public String region;
        public String menu;
        public String[] keywords;
        public String funcPdfPath;
        public Date installTime;
        public long storeSize;

        /**
         * vehicle, region and menu start as empty strings, so toSimplifyObjects emits "" for them
         * unless they are later set to null.
         */
        public DependencySummary() {
            this.vehicle = "";
            this.region = "";
            this.menu = "";
        }

        /**
         * Shares the keywords array and the installTime Date with the original.
         */
        public DependencySummary deepCopy() {
            DependencySummary copy = new DependencySummary();
            copy.id = this.id;
            copy.version = this.version;
            copy.text = this.text;
            copy.iconPath = this.iconPath;
            copy.keywords = this.keywords;
            copy.funcPdfPath = this.funcPdfPath;
            copy.vehicle = this.vehicle;
            copy.region = this.region;
            copy.menu = this.menu;
            copy.installTime = this.installTime;
            copy.storeSize = this.storeSize;
            return copy;
        }

        /**
         * keywords is left out of the map; installTime becomes epoch milliseconds, or 0 when null.
         */
        public Map<String, Object> toSimplifyObjects() {
            HashMap<String, Object> map = new HashMap<>();

            map.put("id", this.id);
            map.put("text", this.text);
            map.put("icon", toSimplifyPath(this.iconPath));
            map.put("funcPdfPath", toSimplifyPath(this.funcPdfPath));
            map.put("version", this.version);
            map.put("vehicle", this.vehicle);
            map.put("region", this.region);
            map.put("menu", this.menu);
            map.put("installTime", this.installTime == null ? 0 : this.installTime.getTime());
            map.put("storeSize", this.storeSize);

            return map;
        }

    }

}
