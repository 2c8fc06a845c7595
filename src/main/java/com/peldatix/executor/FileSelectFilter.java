/*
 * Bundles fourteen file filters into one FileFilter class. accept switches on filterType, and the
 * static constants at the end create one shared instance for each type from 0 to 13, so callers
 * pass a constant instead of constructing their own. Some types delegate to executor helpers; the
 * rest test the file itself by kind, name or path.
 */
package com.peldatix.executor;

import com.draronex.diagnostic.dpack.cache.FilePackageCache;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.BigDecimalUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import diagnostic.parser.DiagnosticPackageParserV1;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class FileSelectFilter implements FileFilter {

    public final int filterType;

    public FileSelectFilter(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public final boolean accept(File file) {
        switch (filterType) {
            case 0:
                return CommonFunctionExecutor.isLogFile(file);
            case 1:
                return CommonFunctionExecutor.isLogFileForClearing(file);
            case 2:
                return DiagnosticReportExecutor.isPdfFile(file);
            case 3:
                return FileManagerExecutor.isPerformanceTestDirectory(file);
            case 4:
                // Lower-cases with Locale.ENGLISH so the check does not depend on the device
                // locale. "DATA.ZIP" and "data.zip" both pass, while a directory named "x.zip"
                // does not.
                return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");
            case 5:
                // Types 5, 6 and 8 behave the same; they differ only in which constant a caller
                // uses.
                return file.isDirectory();
            case 6:
                return file.isDirectory();
            case 7:
                // Matches vehiclesDir as a substring anywhere in the full path, so nested
                // directories under it pass too.
                return file.isDirectory() && file.getPath().contains(FilePackageCache.vehiclesDir);
            case 8:
                return file.isDirectory();
            case 9:
                // Lower-casing first lets both "v2" and "V2" through.
                return file.isDirectory() && file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
            case 10:
                return ArrayUtil.contains(DiagnosticPackageParserV1.scanLibraries, file.getName());
            case 11:
                // Unlike type 9, this needs a capital V. The rest of the name goes to
                // BigDecimalUtils.isNumber, so "V10.5" is judged by whether "10.5" counts as a
                // number.
                return file.isDirectory() && file.getName().startsWith("V")
                        && BigDecimalUtils.isNumber(file.getName().substring(1));
            case 12:
                // Uses !isFile instead of isDirectory, so a path that does not exist also passes
                // when its name is numeric.
                return !file.isFile() && CommonUtils.isNumeric(file.getName());
            // Type 13 and any unknown value fall through to the version-folder test.
            default:
                return DiagnosticPackageInfo.isVersionFolder(file);
        }
    }

    public static final FileSelectFilter commonFilter = new FileSelectFilter(0);
    public static final FileSelectFilter commonDirFilter = new FileSelectFilter(1);
    public static final FileSelectFilter reportFilter = new FileSelectFilter(2);
    public static final FileSelectFilter fileManagerFilter = new FileSelectFilter(3);
    public static final FileSelectFilter zipFileFilter = new FileSelectFilter(4);
    public static final FileSelectFilter directoryFilter = new FileSelectFilter(5);
    public static final FileSelectFilter folderFilter = new FileSelectFilter(6);
    public static final FileSelectFilter dpackCacheFilter = new FileSelectFilter(7);
    public static final FileSelectFilter plainDirectoryFilter = new FileSelectFilter(8);
    public static final FileSelectFilter versionPrefixFilter = new FileSelectFilter(9);
    public static final FileSelectFilter ignoredNameFilter = new FileSelectFilter(10);
    public static final FileSelectFilter versionNumberFilter = new FileSelectFilter(11);
    public static final FileSelectFilter numericNameFilter = new FileSelectFilter(12);
    public static final FileSelectFilter diagnosticPackageFilter = new FileSelectFilter(13);
}
