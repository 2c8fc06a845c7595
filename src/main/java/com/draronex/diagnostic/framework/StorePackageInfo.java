/*
 * Holds store package metadata in public fields: size, version, last version and creation time.
 * getLocalPackageInfo reads them from a key=value text file. The class is also a Parcelable whose
 * four fields are written and read in the same order. Each key is looked up separately by line
 * prefix, so line order in the file does not matter. Absent keys leave size and createtime at 0
 * and the version strings null.
 */
package com.draronex.diagnostic.framework;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.archive.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

public class StorePackageInfo implements Parcelable {

    /**
     * Keys are matched case-sensitively at the start of a line, so a line such as sizeX=5 also
     * counts as size.
     */
    public static final String KEY_STORE_CREATETIME = "createtime";

    public static final String KEY_STORE_LAST_VERSION = "lastversion";

    public static final String KEY_STORE_PACK_LIST = "PACK_LIST_SOFTWARE";

    public static final String KEY_STORE_SIZE = "size";

    public static final String KEY_STORE_VERSION = "version";

    public long size;

    public String version;

    public String lastversion;

    public long createtime;

    public static final Parcelable.Creator<StorePackageInfo> CREATOR = new Parcelable.Creator<StorePackageInfo>() {
        @Override
        public StorePackageInfo[] newArray(int size) {
            return new StorePackageInfo[size];
        }

        @Override
        public StorePackageInfo createFromParcel(Parcel source) {
            return new StorePackageInfo(source);
        }
    };

    public StorePackageInfo() {
    }

    /**
     * Read order must match writeToParcel: size, version, lastversion, createtime.
     */
    public StorePackageInfo(Parcel source) {
        this.size = source.readLong();
        this.version = source.readString();
        this.lastversion = source.readString();
        this.createtime = source.readLong();
    }

    /**
     * Public wrappers that getLocalPackageInfo uses as stream filters.
     */
    public static boolean hasCreateTimePrefix(String str) {
        return startsWithCreateTime(str);
    }

    public static boolean hasSizePrefix(String str) {
        return startsWithSize(str);
    }

    public static boolean hasVersionPrefix(String str) {
        return startsWithVersion(str);
    }

    public static boolean hasLastVersionPrefix(String str) {
        return startsWithLastVersion(str);
    }

    /**
     * Returns null when the file does not exist or yields no lines. Otherwise it returns an
     * instance holding whatever keys could be parsed.
     */
    public static StorePackageInfo getLocalPackageInfo(String infoFilePath) {
        File infoFile = new File(infoFilePath);
        if (!infoFile.exists()) {
            return null;
        }
        StorePackageInfo storePackageInfo = new StorePackageInfo();
        if (!infoFile.exists()) {
            return null;
        }
        ArrayList<String> infoLines = FileUtils.readAllLine(infoFile);
        if (ArrayUtil.isNullOrEmpty(infoLines)) {
            return null;
        }
        String value;
        // For each key only the first line with that prefix counts; later duplicates are ignored.
        Optional<String> s = infoLines.stream().filter(StorePackageInfo::hasSizePrefix).findFirst();
        if (s.isPresent()) {
            // split("=") keeps the text between the first and second '=' and drops trailing empty
            // pieces. So size=1024 gives 1024, version=1.2=x gives 1.2, and version= gives a
            // single piece, which leaves the field unset.
            String[] pro = s.get().split("=");
            if (pro.length > 1) {
                value = pro[1];
                // Numeric fields are set only when the value is non-empty and
                // BigDecimalUtils.isNumber accepts it; otherwise they stay 0.
                if (!TextUtils.isEmpty(value) && BigDecimalUtils.isNumber(value)) {
                    storePackageInfo.size = BigDecimalUtils.longValue(value);
                }
            }
        }
        s = infoLines.stream().filter(StorePackageInfo::hasCreateTimePrefix).findFirst();
        if (s.isPresent()) {
            String[] pro = s.get().split("=");
            if (pro.length > 1) {
                value = pro[1];
                if (!TextUtils.isEmpty(value) && BigDecimalUtils.isNumber(value)) {
                    storePackageInfo.createtime = BigDecimalUtils.longValue(value);
                }
            }
        }
        s = infoLines.stream().filter(StorePackageInfo::hasVersionPrefix).findFirst();
        if (s.isPresent()) {
            String[] pro = s.get().split("=");
            if (pro.length > 1) {
                storePackageInfo.version = pro[1];
            }
        }

        // lastversion does not begin with version, so neither key captures the other's line.
        s = infoLines.stream().filter(StorePackageInfo::hasLastVersionPrefix).findFirst();
        if (s.isPresent()) {
            String[] pro = s.get().split("=");
            if (pro.length > 1) {
                storePackageInfo.lastversion = pro[1];
            }
        }

        return storePackageInfo;
    }

    private static boolean startsWithCreateTime(String s) {
        return s.startsWith(KEY_STORE_CREATETIME);
    }

    private static boolean startsWithSize(String s) {
        return s.startsWith(KEY_STORE_SIZE);
    }

    private static boolean startsWithVersion(String s) {
        return s.startsWith(KEY_STORE_VERSION);
    }

    private static boolean startsWithLastVersion(String s) {
        return s.startsWith(KEY_STORE_LAST_VERSION);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.size);
        dest.writeString(this.version);
        dest.writeString(this.lastversion);
        dest.writeLong(this.createtime);
    }
}
