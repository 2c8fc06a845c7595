package app.profile;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One FileFilter for several callers. The mode chooses the rule, and the type of target must match
 * that mode.
 */
public final class MultiFileFilter implements FileFilter {

    public final int mode;
    public final Object target;

    public MultiFileFilter(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        boolean accepted = true;
        switch (this.mode) {
            // The target must be non-null. Only regular files ending in ".bin" or ".BIN" pass;
            // mixed case such as ".Bin" does not.
            case 0:
                Objects.requireNonNull((BinFileCheckerTask) this.target);
                if (file == null || !file.isFile() || TextUtils.isEmpty(file.getName())) {
                    return false;
                }
                if (file.getName().endsWith(".bin")) {
                    return true;
                }
                return file.getName().endsWith(".BIN");
            // As a side effect, the absolute path of every accepted non-empty ".csv" file is
            // appended to the target list.
            case 1:
                List list = (List) this.target;
                if (!file.getName().endsWith(".csv") || file.length() <= 0) {
                    accepted = false;
                }
                if (accepted) {
                    list.add(file.getAbsolutePath());
                }
                return accepted;
            // The name is lowercased with a fixed locale, so the target prefix must itself be
            // lowercase to match.
            default:
                return file.getName().toLowerCase(Locale.ENGLISH).startsWith((String) this.target);
        }
    }
}
