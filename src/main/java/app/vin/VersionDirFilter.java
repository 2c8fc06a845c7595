/*
 * Accepts every directory whose name is numeric and, as a side effect, keeps the greatest such
 * name by String.compareTo in latestVersion[0]; an empty slot takes the first name seen.
 */
package app.vin;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.CommonUtils;

import java.io.File;
import java.io.FileFilter;

public final class VersionDirFilter implements FileFilter {
    public final String[] latestVersion;

    public VersionDirFilter(String[] latestVersion) {
        this.latestVersion = latestVersion;
    }

    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            return false;
        }
        String name = file.getName();
        if (!CommonUtils.isNumeric(name)) {
            return false;
        }
        String[] latest = this.latestVersion;
        // E.g. slot 1000 and name 1001: compareTo is negative, so 1001 is stored; name 1000 again
        // leaves it.
        if (TextUtils.isEmpty(latest[0])) {
            latest[0] = name;
            return true;
        } else if (latest[0].compareTo(name) < 0) {
            latest[0] = name;
            return true;
        } else {
            return true;
        }
    }
}
