package print;

import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.IOException;

import diag.log.DiagLog;

/**
 * Layout callback that, once layout finishes, writes the document into descriptor and reports the
 * outcome to the generator's callback under requestId.
 */
public final class PrintLayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
    public final ParcelFileDescriptor descriptor;
    public final PdfGenerator generator;
    public final int requestId;
    public final String title;
    public final String outputPath;

    public PrintLayoutCallback(PdfGenerator generator, ParcelFileDescriptor descriptor, String title, String outputPath, int requestId) {
        this.generator = generator;
        this.descriptor = descriptor;
        this.title = title;
        this.outputPath = outputPath;
        this.requestId = requestId;
    }

    /**
     * Cancellation is reported as a plain failure; nothing is reported when the generator has no
     * callback.
     */
    @Override // android.print.PrintDocumentAdapter.LayoutResultCallback
    public void onLayoutCancelled() {
        closeDescriptor();
        PdfGenerator.GenerateCallback generateCallback = this.generator.callback;
        if (generateCallback == null) {
            return;
        }
        generateCallback.onGenerateFailed(this.requestId);
    }

    /**
     * The error text is dropped; listeners only receive requestId.
     */
    @Override // android.print.PrintDocumentAdapter.LayoutResultCallback
    public void onLayoutFailed(CharSequence error) {
        closeDescriptor();
        PdfGenerator.GenerateCallback generateCallback = this.generator.callback;
        if (generateCallback == null) {
            return;
        }
        generateCallback.onGenerateFailed(this.requestId);
    }

    @Override // android.print.PrintDocumentAdapter.LayoutResultCallback
    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        DiagLog.info("%s on layout finished...", "PDF");
        DiagLog.info("%s on write start...", "PDF");
        PdfGenerator pdfGenerator = this.generator;
        PrintDocumentAdapter printDocumentAdapter = pdfGenerator.adapter;
        // ALL_PAGES requests every page. With no cancellation signal, the write cannot be
        // cancelled from here.
        PageRange[] pageRangeArr = {PageRange.ALL_PAGES};
        android.os.CancellationSignal cancellationSignal = null;

        printDocumentAdapter.onWrite(pageRangeArr, this.descriptor, cancellationSignal, new PrintDocumentAdapter.WriteResultCallback() {
            @Override // android.print.PrintDocumentAdapter.WriteResultCallback
            public void onWriteFinished(PageRange[] pages) {
                DiagLog.info("%s on write finished...", "PDF");
                // The descriptor is closed before the listener is told, so outputPath is complete
                // when onGenerateSuccess runs. A close error is ignored.
                if (PrintLayoutCallback.this.descriptor != null) {
                    try {
                        PrintLayoutCallback.this.descriptor.close();
                        DiagLog.info("%s on file descriptor close...", "PDF");
                    } catch (IOException e) {
                    }
                }
                if (PrintLayoutCallback.this.generator.callback == null) {
                    return;
                }
                PdfGenerator.GenerateCallback generateCallback = PrintLayoutCallback.this.generator.callback;
                // A null or empty page list counts as failure even though the write finished.
                if (pages != null && pages.length > 0) {
                    generateCallback.onGenerateSuccess(PrintLayoutCallback.this.title, PrintLayoutCallback.this.outputPath, PrintLayoutCallback.this.requestId);
                } else {
                    generateCallback.onGenerateFailed(PrintLayoutCallback.this.requestId);
                }
            }

            @Override // android.print.PrintDocumentAdapter.WriteResultCallback
            public void onWriteFailed(CharSequence error) {
                PrintLayoutCallback.this.closeDescriptor();
                PdfGenerator.GenerateCallback generateCallback = PrintLayoutCallback.this.generator.callback;
                if (generateCallback != null) {
                    generateCallback.onGenerateFailed(PrintLayoutCallback.this.requestId);
                }
            }

            @Override // android.print.PrintDocumentAdapter.WriteResultCallback
            public void onWriteCancelled() {
                PrintLayoutCallback.this.closeDescriptor();
                PdfGenerator.GenerateCallback generateCallback = PrintLayoutCallback.this.generator.callback;
                if (generateCallback != null) {
                    generateCallback.onGenerateFailed(PrintLayoutCallback.this.requestId);
                }
            }
        });
    }

    private void closeDescriptor() {
        if (this.descriptor != null) {
            try {
                this.descriptor.close();
            } catch (IOException e) {
            }
        }
    }
}
