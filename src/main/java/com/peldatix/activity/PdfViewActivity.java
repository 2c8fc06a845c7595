package com.peldatix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF named by the "uri" extra (a file path, a file:// or a content:// uri) as a list of
 * its pages, one image per page, scrolled vertically. A page is drawn when the list shows it, so only
 * the pages on screen hold a bitmap. Started by DiagnosticFunctionExecutor.openUrl.
 */
public class PdfViewActivity extends AppCompatActivity {
    private static final String TAG = "PdfViewActivity";

    private ListView pages;
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = new ListView(this);
        pages.setBackgroundColor(Color.LTGRAY);
        pages.setDivider(new ColorDrawable(Color.LTGRAY));
        pages.setDividerHeight(8);
        setContentView(pages);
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
        pages.setAdapter(null);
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
            pages.setAdapter(new PageAdapter());
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable file leaves the viewer empty.
            Log.e(TAG, "cannot show " + uri, e);
        }
    }

    /** The document's pages; a row scrolled away is reused for the page that comes into view. */
    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PdfViewActivity.this);
                imageView.setAdjustViewBounds(true);
            }
            // Pages are drawn at the screen width, keeping their aspect ratio.
            int width = getResources().getDisplayMetrics().widthPixels;
            PdfRenderer.Page page = renderer.openPage(position);
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            imageView.setImageBitmap(bitmap);
            return imageView;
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
