/*
 * Holds the web view and callback used for PDF export, plus a PdfGenerator that
 * PluginMessageHandler creates lazily on first use, and derives sanitized output paths.
 */
package app.handlers;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;

import camera.util.DiagnosisPaths;

import print.PdfGenerator;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.cordova.engine.SystemWebView;

public final class PdfExportHelper {
    public PdfGenerator.GenerateCallback callback;
    public PdfGenerator pdfGenerator;
    public SystemWebView webView;

    /**
     * Builds a path under the diagnosis root dir; e.g. rootDir /r and path /x/My Report-1.pdf give
     * /r/MyReport1.pdf. Characters other than letters, digits and apostrophes are dropped, the
     * base name is cut to 50 chars, and a file name without a dot throws
     * StringIndexOutOfBoundsException.
     */
    public static String buildOutputPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String rootDir = DiagnosisPaths.getRootDir(AppContext.getContext());
        String fileName = path.contains(rootDir) ? path.substring(rootDir.length() + 1) : path.lastIndexOf("/") > -1 ? path.substring(path.lastIndexOf("/") + 1) : new File(path).getName();
        String baseName = fileName.substring(0, fileName.lastIndexOf("."));
        String cleanName = Pattern.compile("[^0-9a-zA-Z']").matcher(baseName).replaceAll("").trim();
        if (!TextUtils.isEmpty(cleanName) && cleanName.length() > 50) {
            cleanName = cleanName.substring(0, 50);
        }
        return rootDir + File.separator + cleanName + fileName.substring(fileName.lastIndexOf("."));
    }

    public PdfExportHelper(SystemWebView systemWebView, PdfGenerator.GenerateCallback generateCallback) {
        this.webView = systemWebView;
        this.callback = generateCallback;
    }
}
