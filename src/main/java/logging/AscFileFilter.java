/*
 * Accepts any file whose name ends in ".asc"; the check is case-sensitive and ignores the
 * directory.
 */
package logging;

import java.io.File;
import java.io.FilenameFilter;

public final class AscFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".asc");
    }
}
