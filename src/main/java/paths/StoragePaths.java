package paths;

import android.content.Context;

import java.io.File;

import app.archive.FileUtils;
import app.storage.PdfDirs;

/**
 * The data-stream folders under the Diagnosis folder that holds Pdf: DataStream/Records (.cds
 * recordings and recorded CSV), DataStream/Csv (CSV made from a played recording) and
 * DataStream/CsvView (exported CSV). Each is created when asked for.
 */
public final class StoragePaths {

    public static String getDataStreamRecordsDir(Context context) {
        return dataStreamDir(context, "Records");
    }

    public static String getDataStreamCsvDir(Context context) {
        return dataStreamDir(context, "Csv");
    }

    public static String getDataStreamCsvViewDir(Context context) {
        return dataStreamDir(context, "CsvView");
    }

    private static String dataStreamDir(Context context, String name) {
        String root = new File(PdfDirs.getPdfDir(context)).getParent();
        String dir = root + File.separator + "DataStream" + File.separator + name;
        FileUtils.createDir(dir);
        return dir;
    }
}
