/*
 * Accepts only libscan.so, libscan_x64.so, link.txt and link.json in any letter case, lowercasing
 * with the English locale; LIBSCAN_FILTER holds a shared instance.
 */
package app.packageinstall;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public final class LibScanFilter implements FilenameFilter {
    public static final LibScanFilter LIBSCAN_FILTER = new LibScanFilter();

    @Override
    public final boolean accept(File dir, String s) {
        String newName = s.toLowerCase(Locale.ENGLISH);
        return newName.equals("libscan.so") || newName.equals("link.txt") || newName.equals("link.json") || newName.equals("libscan_x64.so");
    }
}
