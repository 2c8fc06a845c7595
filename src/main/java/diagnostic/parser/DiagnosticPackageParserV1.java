/*
 * Reads a diagnostic package folder, at the path held by the base class, into one cached
 * DiagnosticPackageInfo. parsePackage first calls resolveVersionDir to find the version subfolder,
 * then loadCultureInfos to build one culture record per .cfg file. It picks the record for the
 * requested culture, or else the first. It copies that record's fields, the dependencies read by
 * readDependencies, an entry library and fixed install defaults into the result. versionDir is
 * shared state: resolveVersionDir sets it, and loadCultureInfos and readDependencies read it, so
 * it must be resolved before they run.
 */
package diagnostic.parser;

import android.text.TextUtils;
import android.util.Log;

import app.menu.PackageParserBase;
import app.packageinstall.PackageInstaller;
import androidx.activity.b_2;
import camera.util.DiagnosisPaths;
import com.peldatix.executor.FileSelectFilter;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.archive.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticPackageParserV1 extends PackageParserBase {
    /**
     * Names of the two native scan libraries, exposed as a public constant.
     */
    public static final String[] scanLibraries = new String[]{
            "libscan.so",
            "libscan_x64.so"
    };
    /**
     * Name of the version subfolder to use; resolveVersionDir calls equals on it, so it must be
     * non-null whenever a version-prefixed folder exists.
     */
    public String versionDirName;
    /**
     * Null until resolveVersionDir finds a folder; once set it is reused and never cleared.
     */
    public File versionDir;
    /**
     * Cached parse result; it stays null until a parse succeeds.
     */
    public DiagnosticPackageInfo packageInfo;
    /**
     * Passed to pdfFileName; it must be non-null because the switch there unboxes it.
     */
    public Integer pdfKind;

    /**
     * 根据Pdf文件的种类生成不同的Pdf文件名
     */
    public static String pdfFileName(String cultureName, Integer kind) {
        String fileName = "";
        // Kinds 0, 1 and 3 select the suffix _func.pdf, _diag.pdf or _base.pdf; any other kind
        // leaves the empty string, which loadCultureInfos treats as no PDF.
        switch (kind) {
            case 0:
                fileName = b_2.t(cultureName).append("_func.pdf").toString();
                break;
            case 1:
                fileName = b_2.t(cultureName).append("_diag.pdf").toString();
                break;
            case 3:
                fileName = b_2.t(cultureName).append("_base.pdf").toString();
                break;
        }
        return fileName;
    }

    /**
     * 获取文件夹的cfg文件
     */
    public final DiagnosticPackageCultureInfo[] loadCultureInfos() {
        File f = new File(path);
        new File(path);
        // Each .cfg file in the package folder stands for one culture; with none the method
        // returns null and parsePackage leaves the culture list unset.
        File[] cfgFiles = FileUtils.findFiles(path, null, ".cfg");
        if (cfgFiles == null || cfgFiles.length == 0) cfgFiles = null;
        if (cfgFiles == null || cfgFiles.length == 0) {
            return null;
        }
        DiagnosticPackageCultureInfo[] cultureInfos = new DiagnosticPackageCultureInfo[cfgFiles.length];
        // 包信息
        for (int i = 0; i < cfgFiles.length; i++) {
            DiagnosticPackageCultureInfo cultureInfo = new DiagnosticPackageCultureInfo();
            File cfg = cfgFiles[i];
            // 解析Culture信息
            String name = cfg.getName();
            // Drops the extension, e.g. "zh-cn.cfg" becomes "zh-cn"; this stem, not the normalized
            // culture, is later used for the PDF and database names.
            name = name.substring(0, name.lastIndexOf("."));
            String culture;
            int pos = name.indexOf("-");
            // A dash after the first character marks a full tag, so "zh-cn" becomes "zh-CN"; only
            // the first two dash parts are kept.
            if (pos > 0) {
                String[] parts = name.split("-");
                culture = parts[0].toLowerCase(Locale.ENGLISH) + "-" + parts[1].toUpperCase(Locale.ENGLISH);
            } else {
                String cfgname = name.toLowerCase(Locale.ENGLISH);
                // Short names map to fixed cultures, e.g. "CN" becomes "zh-CN"; any other name is
                // kept as is, lowercased.
                switch (cfgname) {
                    case "cn":
                        culture = "zh-CN";
                        break;
                    case "hk":
                        culture = "zh-HK";
                        break;
                    case "tw":
                        culture = "zh-TW";
                        break;
                    case "en":
                        culture = "en-US";
                        break;
                    default:
                        culture = cfgname;
                        break;
                }
            }
            cultureInfo.setCulture(culture);
            // The description is the whole cfg text, read in the charset derived from the culture,
            // with trailing line breaks trimmed.
            cultureInfo.setDescription(CommonUtils.trimEndLines(FileUtils.readAllText(cfg, CommonUtils.cultureToCharsetName(cultureInfo.getCulture()))));
            //icon
            String icon = findLocalizedFile("x2");
            if (path != null && path.contains("/Vehicles/CMPT/")) {
                String iconNew = findLocalizedFile("parts");
                if (!TextUtils.isEmpty(iconNew)) {
                    icon = iconNew;
                }
            }
            if (!TextUtils.isEmpty(icon)) {
                // The icon path is the package path plus the file name; when no icon is found it
                // is the empty string, not null.
                cultureInfo.setIconPath(path + "/" + icon);
            } else {
                cultureInfo.setIconPath("");
            }
            ArrayList<String> keywords = new ArrayList<>();
            //增加Culture的描述文本
            keywords.add(cultureInfo.getDescription());
            //对于中文关键字添加
            if (cultureInfo.getCulture().startsWith("zh")) {
                if (!TextUtils.isEmpty(cultureInfo.getDescription())) {

                    // For Chinese cultures two more keywords come from DiagnosisPaths.extractPart;
                    // the second is split on | and cut down to the uppercased first letter of each
                    // non-empty piece, e.g. "ab|cd" becomes "AC".
                    keywords.add(DiagnosisPaths.extractPart(cultureInfo.getDescription(), ""));
                    String part2 = DiagnosisPaths.extractPart(cultureInfo.getDescription(), "\\|");
                    if (!TextUtils.isEmpty(part2)) {
                        StringBuilder sb = new StringBuilder();
                        String[] english = part2.split("\\|");
                        for (String s : english) {
                            if (!TextUtils.isEmpty(s)) {
                                sb.append(s.substring(0, 1).toUpperCase(Locale.ENGLISH));
                            }
                        }
                        part2 = sb.toString();
                    }
                    keywords.add(part2);
                }
            }
            String[] arrayKeywords = new String[keywords.size()];
            keywords.toArray(arrayKeywords);
            cultureInfo.setKeywords(arrayKeywords);
            keywords.clear();

            cultureInfo.setText(cultureInfo.getDescription());
            cultureInfo.getCulture();

            // 一级目录
            String path = this.path;
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            path = path.substring(0, path.lastIndexOf("/"));
            cultureInfo.setTopMenuPath(path);

            // 一级目录的pdf设置
            File pdfFile = null;
            File func = versionDir;
            if (func != null) {
                // The PDF is looked up by the cfg stem inside the version folder; the first match
                // is used, and the path stays null when no version folder, name or match exists.
                String pdfFileName = pdfFileName(name, pdfKind);
                if (!TextUtils.isEmpty(pdfFileName)) {
                    String dirStr = func.getAbsolutePath();
                    File[] filePdf = FileUtils.findFiles(dirStr, pdfFileName, "");
                    if (filePdf != null && filePdf.length > 0 && filePdf[0] != null) {
                        pdfFile = filePdf[0];
                    }
                }
            }
            cultureInfo.setFuncPdfPath(pdfFile != null ? pdfFile.getAbsolutePath() : null);

            // 车型数据库的版本设置
            File[] admbDirs = f.listFiles(FileSelectFilter.versionNumberFilter);

            // 如果有版本号文件夹的话，使用含有本语言数据库的版本号
            if (!ArrayUtil.isNullOrEmpty(admbDirs)) {
                // After sorting with compareVersionFolders, the first folder that holds this
                // culture's _DATA.MDB file gives the version name; if none holds it, the first
                // folder in sorted order is used.
                Arrays.sort(admbDirs, DiagnosticPackageInfo::compareVersionFolders);
                for (int k = 0; k < admbDirs.length; k++) {
                    if (FileUtils.fileExists(admbDirs[k].getPath() + File.separator + CommonUtils.reverseCulture(name) + "_DATA.MDB")) {
                        cultureInfo.setVersionName(admbDirs[k].getName());
                        break;
                    }
                }
                if (TextUtils.isEmpty(cultureInfo.getVersionName())) {
                    cultureInfo.setVersionName(admbDirs[0].getName());
                }
            }
            cultureInfos[i] = cultureInfo;
        }
        return cultureInfos;
    }

    /**
     * 包信息解析及缓存
     */
    public final synchronized DiagnosticPackageInfo parsePackage() {
        // The package is parsed only on the first call; synchronized, so concurrent callers get
        // the same cached object.
        if (packageInfo == null) {
            packageInfo = (DiagnosticPackageInfo) new DiagnosticPackageInfo("SchemaV1");
            this.resolveVersionDir();
            // Without a version folder the package is invalid; the cache is reset to null, so a
            // later call parses again.
            if (this.versionDir == null) {
                Log.d("PackageParserV1", "version dir not found,it is a invalid package.");
                packageInfo = null;
                return null;
            }

            DiagnosticPackageCultureInfo selectedCultureInfo = null;
            DiagnosticPackageCultureInfo[] cultureInfos = this.loadCultureInfos();
            if (cultureInfos != null && cultureInfos.length > 0) {
                // The first culture is the default; it is replaced by the first culture that
                // matches the requested one under CommonUtils.matchCulture, and kept when none
                // matches.
                selectedCultureInfo = cultureInfos[0];
                if (!CommonUtils.matchCulture(selectedCultureInfo.getCulture(), culture)) {
                    for (DiagnosticPackageCultureInfo cultureInfo : cultureInfos) {
                        if (CommonUtils.matchCulture(cultureInfo.getCulture(), culture)) {
                            selectedCultureInfo = cultureInfo;
                            break;
                        }
                    }
                }
                // Every parsed culture is listed in cfg file order, not only the selected one.
                String[] cultureList = new String[cultureInfos.length];
                for (int i = 0; i < cultureList.length; i++) {
                    cultureList[i] = cultureInfos[i].getCulture();
                }
                packageInfo.setCultures(cultureList);
            }
            if (selectedCultureInfo != null) {
                packageInfo.setDescription(selectedCultureInfo.getDescription());
                packageInfo.setKeywords(selectedCultureInfo.getKeywords());
                packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                packageInfo.setIconPath(selectedCultureInfo.getIconPath());
                packageInfo.setText(selectedCultureInfo.getText());
                packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
                // Dependency files are read in the charset of the selected culture.
                packageInfo.setDependencies(this.readDependencies(selectedCultureInfo.getCulture()));
                packageInfo.setFuncPdfPath(selectedCultureInfo.getFuncPdfPath());
            }
            File[] libs;
            DiagnosticPackageInfo renneMex = packageInfo;
            // The entry assembly is the first file accepted by ignoredNameFilter, in listFiles
            // order, which File does not sort.
            if (versionDir != null && !ArrayUtil.isNullOrEmpty((libs = versionDir.listFiles(FileSelectFilter.ignoredNameFilter)))) {
                renneMex.setEntryAssembly(libs[0].getPath());
            } else {
                renneMex.setEntryAssembly(null);
            }
            renneMex.setVersionName(versionDir == null ? null : versionDir.getName());
            // These install and state fields always get the same defaults on a fresh parse.
            renneMex.setVersionCode(0);
            renneMex.setPermissions(new String[]{
                    "diagnostic.permission.WRITE_STORAGE",
                    "diagnostic.permission.ACCESS_NETWORK"});
            renneMex.setLocked((boolean) false);
            renneMex.setLaunchedTimes(0);
            renneMex.setLastUpdateTime(new Date());
            renneMex.setInstallTime(new Date());
            renneMex.setInstallPath(path);
            renneMex.setRunning(false);
            renneMex.setKeepUpdateHistory(false);
            renneMex.setCultureInformationList(cultureInfos);
            // The application id is the last path segment, e.g. "/a/Vehicles/X" gives "X".
            renneMex.setApplicationId(this.path.substring(path.lastIndexOf("/") + 1));
            renneMex = packageInfo;
            // Store details are filled only when a culture was selected, using the requested
            // culture.
            if (versionDir != null && !TextUtils.isEmpty(renneMex.getSelectedCulture())) {
                PackageInstaller.fillStoreInfo(renneMex, null, culture);
            }
        }
        return packageInfo;
    }

    /**
     * 寻找本地化的文件(目前是寻找图标)
     */
    public final String findLocalizedFile(String defaultImage) {
        // Returns null when FileUtils.findFiles finds no candidate for the image name.
        File[] icons = FileUtils.findFiles(path, defaultImage, null);
        String iconFileName = null;
        if (icons != null && icons.length > 0) {
            String localization = language;
            if (!TextUtils.isEmpty(localization)) {
                // A candidate whose lowercased name starts with the prefix built from the image
                // name and the lowercased language, ending in a dot, wins; otherwise the first
                // candidate is used.
                String findname1 = b_2.w(defaultImage, "_").append(localization.toLowerCase(Locale.ENGLISH)).append(".").toString();
                for (int i = 0; i < icons.length; i++) {
                    if (icons[i].getName().toLowerCase(Locale.ENGLISH).startsWith(findname1)) {
                        iconFileName = icons[i].getName();
                        break;
                    }
                }
            }
            if (iconFileName == null) {
                iconFileName = icons[0].getName();
            }
        }
        return iconFileName;
    }

    /**
     * 寻找路径下的version版本号
     */
    public final void resolveVersionDir() {
        // Runs its search only while versionDir is unset, so repeated calls are cheap.
        if (this.versionDir == null) {
            File file = new File(path);
            // With no version-prefixed folder, versionDir stays null and parsePackage rejects the
            // package.
            File[] versionDirs = file.listFiles(FileSelectFilter.versionPrefixFilter);
            if (versionDirs == null || versionDirs.length == 0)
                return;
            // Only the first folder found is checked: if its name differs, versionDir becomes a
            // sibling named versionDirName, built from the parent path whether or not it exists.
            if (!versionDirName.equals(versionDirs[0].getName())) {
                this.versionDir = new File(versionDirs[0].getParent() + File.separator + versionDirName);
            } else {
                this.versionDir = versionDirs[0];
            }
        }
    }

    /**
     * 解析link.txt或者link.json中的依赖包名
     */
    public final String[] readDependencies(String culture) {

        if (versionDir == null) {
            return null;
        }
        // link.txt takes priority; link.json is checked only when link.txt is absent.
        boolean hasLinkFile = false;
        boolean isTxt = false;
        String filePath = versionDir.getAbsolutePath() + "/link.txt";
        boolean isExist = FileUtils.fileExists(filePath);
        if (isExist) {
            hasLinkFile = (isTxt = true);
        } else {
            filePath = versionDir.getAbsolutePath() + "/link.json";
            isExist = FileUtils.fileExists(filePath);
            if (isExist)
                hasLinkFile = true;
        }
        if (hasLinkFile) {
            File linkFile = new File(filePath);
            String charset = CommonUtils.cultureToCharsetName(culture);
            String content = FileUtils.readAllText(linkFile, charset);
            if (!TextUtils.isEmpty(content)) {
                if (isTxt) {
                    // The text form yields one dependency, the last path segment after backslashes
                    // become slashes, e.g. "a\b\pkg" gives "pkg".
                    content = CommonUtils.trimEndLines(content);
                    content = content.replace('\\', '/');
                    int pos1 = content.lastIndexOf('/');
                    String name = content.substring(pos1 + 1);
                    return new String[]{name};
                } else {
                    try {
                        JSONArray array;
                        JSONObject object;
                        String[] deps;
                        String text;
                        int pos;
                        // JSON may be an array of objects or a single object, each needing a
                        // "path" key whose last segment is kept.
                        if (content.trim().startsWith("[")) {
                            array = new JSONArray(content);
                            deps = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                object = array.getJSONObject(i);
                                text = object.getString("path");
                                pos = text.lastIndexOf("/");
                                deps[i] = text.substring(pos + 1);
                            }
                        } else {
                            object = new JSONObject(content);
                            deps = new String[1];
                            text = object.getString("path");
                            pos = text.lastIndexOf("/");
                            deps[0] = text.substring(pos + 1);
                        }
                        return deps;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.w("PackageParserV1", "the package has link.json file,but parse failed." + filePath);
                        return null;
                    }
                }
            } else {
                // An empty link file is only logged; the method then returns null.
                Log.w("PackageParserV1", "the package has link file,but it is empty." + filePath);
            }
        }
        return null;
    }

    /**
     * versionDir starts null so that resolveVersionDir does the lookup on first parse.
     */
    public DiagnosticPackageParserV1(String path, String lang, String culture, String versionDirName, Integer pdfKind) {
        super(path, lang, culture);
        this.versionDirName = versionDirName;
        this.versionDir = null;
        this.pdfKind = pdfKind;
    }

}
