package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the part of Android's WebView renderer that Robolectric (the host here) lacks: its
 * print adapter (createPrintDocumentAdapter), from which the app makes report PDFs and prints.
 * Robolectric's WebView shadow, plus an adapter that lays out one page and writes it as a small
 * PDF (Helvetica, one text line for each line of the page's text) holding the text of the page
 * the WebView shows when it writes: the file a loadUrl gave (file: URLs) or the HTML a
 * loadDataWithBaseURL gave. No layout or drawing engine.
 */
@Implements(WebView.class)
public class ShadowPrintWebView extends ShadowWebView {

	/** The page the WebView shows: its HTML. */
	private String page = "";

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		// a javascript: URL runs in the page shown; it loads none
		if (url.startsWith("javascript:")) return;
		try {
			page = url.startsWith("file:") ? new String(Files.readAllBytes(Paths.get(URI.create(url).getPath())), StandardCharsets.UTF_8) : "";
		} catch (IOException | IllegalArgumentException e) {
			page = "";
		}
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		page = data;
	}

	@Implementation
	protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
		return new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
					LayoutResultCallback callback, Bundle extras) {
				callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(1).build(), true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
				try {
					new FileOutputStream(destination.getFileDescriptor()).write(pdf(page));
					callback.onWriteFinished(new PageRange[] { new PageRange(0, 0) });
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				}
			}
		};
	}

	/** A one-page PDF of the text of this HTML (scripts, styles and the head left out). */
	static byte[] pdf(String html) {
		String text = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>|<!--.*?-->", "").replaceAll("<[^>]*>", "\n")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
		StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
		for (String line : text.split("\n")) {
			if (line.trim().isEmpty()) continue;
			content.append('(').append(line.trim().replaceAll("[^\\x20-\\xff]", "?").replaceAll("[\\\\()]", "\\\\$0")).append(") Tj T*\n");
		}
		content.append("ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
