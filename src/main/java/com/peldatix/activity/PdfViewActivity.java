package com.peldatix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF named by the "uri" extra (a file path, a file:// or a content:// uri) as a list of
 * its pages, one image per page, scrolled vertically. Started by DiagnosticFunctionExecutor.openUrl.
 */
public class PdfViewActivity extends AppCompatActivity {
    private static final String TAG = "PdfViewActivity";

    private LinearLayout pages;
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        pages.setBackgroundColor(Color.LTGRAY);
        scrollView.addView(pages);
        setContentView(scrollView);
        showPdf(getIntent());
    }

    /**
     * The activity is started with SINGLE_TOP, so a second open reaches an existing viewer here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPdf(intent);
    }

    private void showPdf(Intent intent) {
        closeRenderer();
        pages.removeAllViews();
        String uri = intent != null ? intent.getStringExtra("uri") : null;
        if (uri == null || uri.isEmpty()) {
            return;
        }
        try {
            ParcelFileDescriptor fd;
            if (uri.startsWith("content:")) {
                fd = getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            } else {
                fd = ParcelFileDescriptor.open(new File(uri.replace("file://", "")),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            }
            try {
                renderer = new PdfRenderer(fd);
            } catch (IOException | RuntimeException e) {
                if (fd != null) {
                    fd.close();
                }
                throw e;
            }
            // Pages are drawn at the screen width, keeping their aspect ratio.
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 8;
                pages.addView(imageView, params);
            }
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file leaves the viewer empty.
            Log.e(TAG, "cannot show " + uri, e);
        }
    }

    private void closeRenderer() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override
    protected void onDestroy() {
        closeRenderer();
        super.onDestroy();
    }
}
