/*
 * Filename filter that accepts names ending in .mdb in any letter case, using English-locale
 * lowercasing.
 */
package app.packageinstall;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class MdbFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.toLowerCase(Locale.ENGLISH).endsWith(".mdb");
    }
}
