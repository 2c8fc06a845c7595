package pdf;

import android.text.TextUtils;

import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.diagnostic.framework.AppContext;

import java.io.File;

import app.archive.FileUtils;
import app.storage.PdfDirs;

/**
 * Report PDF files in the Pdf folder.
 */
public final class PdfPaths {

    public static String resolvePdfPath(String pdfName) {
        return PdfDirs.getPdfDir(AppContext.getContext()) + File.separator + pdfName;
    }

    /**
     * The record names a PDF and that file is in the Pdf folder.
     */
    public static boolean hasPdfFile(ReportDetailRecord record) {
        return record != null && record.master != null && !TextUtils.isEmpty(record.master.reportPDFName)
                && FileUtils.fileExists(resolvePdfPath(record.master.reportPDFName));
    }
}
