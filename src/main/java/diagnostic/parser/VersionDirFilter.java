/*
 * Accepts folders whose name starts with "v" in either case.
 */
package diagnostic.parser;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class VersionDirFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
    }
}
