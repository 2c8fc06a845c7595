/*
 * Holds the diagnosis directory path, a compact pattern and a readable date pattern, and an
 * unopened file handle. One shared instance is created lazily through Holder. Byte counts are
 * turned into B, KB or MB text.
 */
package logging;

import app.storage.DiagnosisDirs;

import com.draronex.diagnostic.framework.AppContext;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LogFileWriter {
    public SimpleDateFormat fileNameFormat;
    public SimpleDateFormat timeFormat;
    public String directory;
    public String fileName;
    public RandomAccessFile file;
    public boolean open;

    public LogFileWriter() {
        fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Ends with the separator, so a file name can be appended directly.
        directory = DiagnosisDirs.getDiagnosisDir(AppContext.getContext()) + File.separator;
        file = null;
        open = false;
    }

    // Holds the shared instance
    public static final class Holder {
        /**
         * Created by the JVM when Holder is first loaded, not when LogFileWriter loads.
         */
        public static final LogFileWriter INSTANCE = new LogFileWriter();
    }

    /**
     * Integer division truncates: 1536 gives "1KB", 3145728 gives "3MB", and 500 gives "500B". A
     * null size throws NullPointerException on unboxing.
     */
    public final String formatSize(Long size) {
        if (size >= 1048576) {
            return (size / 1048576) + "MB";
        } else {
            if (size >= 1024) {
                return (size / 1024) + "KB";
            } else {
                return size >= 1024 ? "0KB" : size + "B";
            }
        }
    }
}
