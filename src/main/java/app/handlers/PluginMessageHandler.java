/*
 * Runs plugin requests on a Handler, choosing the action by message.what and reading its arguments
 * from the message's data Bundle. Case 0 prints the plugin's web view to a PDF file through
 * PdfExportHelper, PdfGenerator and PrintLayoutCallback, reporting failures to the plugin as
 * GenerateCallback; case 1 opens a URI; the remaining cases drive MainActivity (finishing it,
 * opening the guide, setting or clearing a window flag, hiding the start page, voltage auto-read,
 * web browsing). The plugin and activity fields must be set before messages arrive; case 2 is
 * ignored and unmatched values go to Handler.handleMessage.
 */
package app.handlers;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;
import com.draronex.diagnostic.framework.AppUtils;

import app.context.DraroNexContext;

import app.archive.FileUtils;

import diag.log.DiagLog;

import print.PdfGenerator;
import print.PrintLayoutCallback;

import java.io.File;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public final class PluginMessageHandler extends Handler {
    /**
     * Created on the first case 0 message from the plugin's web view and reused afterwards.
     */
    public PdfExportHelper pdfExporter;
    public DiagnosticApplicationPlugin plugin;
    public MainActivity activity;

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        // Stays true for case 11 only when an DraroNexContext exists and reports an EV template.
        boolean evTemplate = true;
        switch (what) {
            case 0: {
                // The plugin's web view engine must be a SystemWebViewEngine or the cast fails;
                // the plugin itself serves as the generate callback.
                if (this.pdfExporter == null) {
                    SystemWebViewEngine systemWebViewEngine = (SystemWebViewEngine) this.plugin.webView.getEngine();
                    this.pdfExporter = new PdfExportHelper((SystemWebView) systemWebViewEngine.getView(), this.plugin);
                }
                PdfExportHelper pdfExportHelper = this.pdfExporter;
                String outputPath = message.getData().getString("outputPath");
                String generationBasis = message.getData().getString("generationBasis");
                int reportId = message.getData().getInt("reportId");
                DiagLog.info("Pdf.Generate.outputPath: " + outputPath);
                DiagLog.info("Pdf.Generate.GenerationBasis: " + generationBasis);
                DiagLog.info("Pdf.Generate.ReportId: " + reportId);
                // The generator and its print adapter are built once, named after the report id of
                // the first request, and reused by later reports.
                if (pdfExportHelper.pdfGenerator == null) {
                    pdfExportHelper.pdfGenerator = new PdfGenerator(pdfExportHelper.webView.createPrintDocumentAdapter(reportId + ".Document"), pdfExportHelper.callback);
                }
                PdfGenerator pdfGenerator = pdfExportHelper.pdfGenerator;
                PrintDocumentAdapter printDocumentAdapter = pdfGenerator.adapter;
                PdfGenerator.GenerateCallback generateCallback;
                // Without an adapter nothing can be printed, so the failure is reported for this
                // reportId and the message ends.
                if (printDocumentAdapter == null) {
                    DiagLog.errorAlways("%s print adapter is null.", "PDF");
                    generateCallback = pdfGenerator.callback;
                    if (generateCallback != null) {
                        generateCallback.onGenerateFailed(reportId);
                    }
                    return;
                }
                // outputPath must be non-null: new File(null) throws NullPointerException here,
                // outside the try.
                File file = new File(outputPath);
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    // Any old file is deleted first so the PDF goes into a freshly created file; a
                    // failed creation or any exception leaves the descriptor null.
                    if (file.exists()) {
                        DiagLog.info("%s out put file exist, delete...", "PDF");
                        file.delete();
                    }
                    if (FileUtils.createFile(file)) {
                        DiagLog.info("%s out put file create success...", "PDF");
                        parcelFileDescriptor = ParcelFileDescriptor.open(file, 805306368);
                    } else {
                        DiagLog.errorAlways("%s out put file create failed...", "PDF");
                        parcelFileDescriptor = null;
                    }
                } catch (Exception e) {
                    DiagLog.errorAlways("%s out put file get failed..., %s", "PDF", e.getMessage());
                    parcelFileDescriptor = null;
                }
                if (parcelFileDescriptor != null) {
                    DiagLog.info("%s on layout start...", "PDF");
                    // Layout is requested for ISO A4 at 300 by 300 dpi with 10-mil top and bottom
                    // margins; PrintLayoutCallback receives the generator, descriptor, output
                    // path, generation basis and report id.
                    printDocumentAdapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(new PrintAttributes.Resolution("id", "print", 300, 300)).setColorMode(2).setMinMargins(new PrintAttributes.Margins(0, 10, 0, 10)).build(), null, new PrintLayoutCallback(pdfGenerator, parcelFileDescriptor, outputPath, generationBasis, reportId), null);
                    return;
                }
                // Reached only when the file could not be created or opened; it reports through
                // the same onGenerateFailed path as a missing adapter.
                DiagLog.errorAlways("%s out put file is null.", "PDF");
                generateCallback = pdfGenerator.callback;
                if (generateCallback != null) {
                    generateCallback.onGenerateFailed(reportId);
                }
                return;
            }
            case 1: {
                BaseBundle data = message.getData();
                String url = data.getString("url");
                String mimeType = data.getString("mimeType");
                // Uses the Cordova activity rather than the activity field, so it does not depend
                // on activity being set.
                AppUtils.openUri(url, mimeType, this.plugin.cordova.getActivity());
                return;
            }
            case 2:
                return;
            case 3: {
                // Each MainActivity case returns without action when the activity field is null.
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    mainActivity.forceFinish();
                    return;
                }
                return;
            }
            case 4:
                // Unlike the neighbouring cases, activity is passed to openGuide without a null
                // check.
                AppUtils.openGuide(this.activity);
                return;
            case 5: {
                Activity mainActivity = this.activity;
                if (mainActivity != null) {
                    // Cases 5 and 6 add and clear the same window flag, so 6 undoes what 5 sets.
                    mainActivity.getWindow().addFlags(128);
                    return;
                }
                return;
            }
            case 6: {
                Activity mainActivity = this.activity;
                if (mainActivity != null) {
                    mainActivity.getWindow().clearFlags(128);
                    return;
                }
                return;
            }
            case 8: {
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    mainActivity.hideStartPage();
                    return;
                }
                return;
            }
            case 9: {
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    mainActivity.startAutoReadVehicleVoltage();
                    return;
                }
                return;
            }
            case 10: {
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    mainActivity.stopAutoReadVehicleVoltage();
                    return;
                }
                return;
            }
            case 11: {
                MainActivity mainActivity = this.activity;
                if (mainActivity != null) {
                    DraroNexContext draroNexContext = BaseApplicationPlugin.draroNexContext;
                    if (draroNexContext == null || !draroNexContext.isEVTemplate()) {
                        evTemplate = false;
                    }
                    // The whole data Bundle is handed to the web browsing controller as its
                    // arguments.
                    WebBrowsingController.callWebBrowsing(mainActivity, evTemplate, message.getData());
                    return;
                }
                return;
            }
            default:
                // Unmatched what values, such as 7, fall to Handler's default handling.
                super.handleMessage(message);
                return;
        }
    }
}
