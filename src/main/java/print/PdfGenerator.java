package print;

import android.print.PrintDocumentAdapter;

/**
 * Both fields are read when callbacks fire, so replacing callback changes who hears about requests
 * still in progress.
 */
public final class PdfGenerator {
    public PrintDocumentAdapter adapter;
    public GenerateCallback callback;

    public PdfGenerator(PrintDocumentAdapter adapter, GenerateCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public interface GenerateCallback {
        void onGenerateFailed(int requestId);

        void onGenerateSuccess(String title, String outputPath, int requestId);
    }
}
