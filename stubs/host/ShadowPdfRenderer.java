package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PDF renderer (PdfRenderer), whose native engine Robolectric (the host
 * here) lacks; the app's PDF viewer shows its pages. It reads the document's pages from the file's
 * bytes: each uncompressed page object (/Type /Page) in file order, sized by its MediaBox, or by the
 * page tree's MediaBox it inherits. A page's render draws nothing. No PDF engine.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj");
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

	@RealObject
	private PdfRenderer realRenderer;

	private ParcelFileDescriptor input;
	/** Each page's width and height, in points. */
	private final List<int[]> pageSizes = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		this.input = input;
		String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format");
		int[] inherited = { 612, 792 };
		List<String> pages = new ArrayList<>();
		Matcher object = OBJECT.matcher(pdf);
		while (object.find()) {
			String body = object.group(1);
			if (PAGES.matcher(body).find() && MEDIA_BOX.matcher(body).find()) inherited = size(body);
			else if (PAGE.matcher(body).find()) pages.add(body);
		}
		for (String page : pages) {
			pageSizes.add(MEDIA_BOX.matcher(page).find() ? size(page) : inherited);
		}
	}

	private static int[] size(String object) {
		Matcher box = MEDIA_BOX.matcher(object);
		box.find();
		return new int[] { (int) Math.abs(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
				(int) Math.abs(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2))) };
	}

	@Implementation
	protected int getPageCount() {
		return pageSizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		try {
			input.close();
		} catch (IOException ignored) {
			// closed quietly, as the renderer does
		}
	}

	/** A page of the document: its MediaBox's size; render leaves the bitmap as it is. */
	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {

		private int[] size;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
		}

		@Implementation
		protected int getWidth() {
			return size[0];
		}

		@Implementation
		protected int getHeight() {
			return size[1];
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		}

		@Implementation
		protected void close() {
		}
	}
}
