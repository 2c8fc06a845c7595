package com.peldatix.executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldatix.activity.PdfViewActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.storage.PdfDirs;

/**
 * The diagnosis jobs of the web UI that need no VCI, through the plugin: a package's screens
 * answered while none runs, a virtual package, and the pages and PDFs a package opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticFunctionExecutorTest {

	@Rule
	public WebApp app = new WebApp();

	private static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	private static long logged(String text) {
		return ShadowLog.getLogsForTag("DiagnosticRunner").stream().filter(item -> item.msg.equals(text)).count();
	}

	@Test
	public void answersToAPackagesScreensAreDroppedWhileNoneRuns() throws Exception {
		// The package's key and the screen's own type (pt) where the action has one.
		String[][] answers = {
				{"diagnosticBack", "[]"},
				{"diagnosticSelect", "[{\"key\":1,\"params\":[2]}]"},
				{"diagnosticInput", "[{\"key\":1,\"params\":[\"12345\"]}]"},
				{"diagnosticSelectList", "[{\"key\":1,\"selectedCount\":2,\"items\":[0,3]}]"},
				{"diagnosticBackEx", "[108]"},
				{"diagnosticSelectEx", "[{\"pt\":5,\"key\":1,\"params\":[2]}]"},
				{"diagnosticInputEx", "[{\"pt\":5,\"key\":1,\"params\":[\"12345\"]}]"},
				{"diagnosticSelectListEx", "[{\"pt\":5,\"key\":1,\"selectedCount\":2,\"items\":[0,3]}]"},
				{"forceStop", "[]"},
		};
		for (String[] answer : answers) {
			assertTrue(answer[0], app.run(answer[0], new JSONArray(answer[1])).messages.isEmpty());
		}
		// The end of a diagnosis is confirmed whether or not one runs.
		assertEquals("1", app.run("endDiagnosis", new JSONArray()).answer());
		idle(20);
		// Each answer reached the runner, which had no package to hand it to.
		assertEquals(5, logged("input->currentPackage is null"));
		assertEquals(4, logged("input---->currentPackage is null"));
		assertTrue(app.events.messages.toString(), app.events.messages.stream().noneMatch(m -> m.contains("DIAGNOSTIC_DATA")));
	}

	@Test
	public void virtualPackageEndsAndNamesTheMissingCompanionApp() throws Exception {
		app.run("runDiagnosticPackageExGateway", new JSONArray("[\"LXH_VIR_PRODUCT_MANUAL\",\"\",\"0\",\"0\"]"));
		JSONObject end = new JSONObject(app.events.event("DIAGNOSTIC_DATA")).getJSONObject("data");
		assertEquals("LXH_VIR_PRODUCT_MANUAL", end.getString("appId"));
		assertEquals(14, end.getInt("code"));
		assertEquals("R.text.DIAGNOSEEND", new JSONObject(end.getString("body")).getString("errorText"));
		// The manual's app is not installed on this device.
		JSONObject missed = new JSONObject(app.events.event("EXT_APP_MISSED")).getJSONObject("data");
		assertEquals("LXH_VIR_PRODUCT_MANUAL", missed.getString("appId"));
		assertEquals("com.peldatix.product.manual", missed.getString("packageName"));
	}

	@Test
	public void openUrlOpensPagesOutsideAndPdfsInTheViewer() throws Exception {
		assertEquals("1", app.run("openUrl", new JSONArray().put("https://manuals.example.test/j4500.html").put("text/html")).answer());
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://manuals.example.test/j4500.html", page.getDataString());
		assertEquals("text/html", page.getType());

		// A PDF from elsewhere is copied to the app's PDF folder and shown by the app's viewer.
		// Two pages: A4 upright, then A4 across.
		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
		Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "2 0 obj\n<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >>\nendobj\n"
				+ "3 0 obj\n<< /Type /Page /Parent 2 0 R >>\nendobj\n"
				+ "4 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes());
		assertEquals("1", app.run("openUrl", new JSONArray().put("file://" + pdf.getPath()).put("application/pdf")).answer());
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PdfViewActivity.class.getName(), viewer.getComponent().getClassName());
		File shown = new File(viewer.getStringExtra("uri"));
		assertEquals(new File(PdfDirs.getPdfDir(app.activity)).getCanonicalPath(), shown.getParentFile().getCanonicalPath());
		assertNotEquals(pdf.getPath(), shown.getPath());
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(shown.toPath()));
		// The viewer shows one image per page, each as high as its page at the screen's width.
		ListView pages = pagesShown(viewer);
		assertEquals(2, pages.getCount());
		int width = pages.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width * 842 / 595, pageHeight(pages.getAdapter().getView(0, null, pages)));
		assertEquals(width * 595 / 842, pageHeight(pages.getAdapter().getView(1, null, pages)));

		assertEquals("0", app.run("openUrl", new JSONArray()).answer());
	}

	/** The viewer's list of pages, as laid out on the screen. */
	private static ListView pagesShown(Intent viewer) {
		PdfViewActivity view = Robolectric.buildActivity(PdfViewActivity.class, viewer).setup().get();
		ShadowLooper.idleMainLooper();
		return (ListView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int pageHeight(View page) {
		return ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getHeight();
	}

	@Test
	public void aLongPdfDrawsOnlyThePagesOnScreen() throws Exception {
		// A manual of 300 A4 pages, the last one across.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
				+ "2 0 obj\n<< /Type /Pages /Count 300 /MediaBox [0 0 595 842] >>\nendobj\n");
		for (int i = 1; i <= 300; i++) {
			pdf.append(i + 2).append(" 0 obj\n<< /Type /Page /Parent 2 0 R").append(i == 300 ? " /MediaBox [0 0 842 595]" : "").append(" >>\nendobj\n");
		}
		File manual = new File(RuntimeEnvironment.getApplication().getCacheDir(), "manual.pdf");
		Files.write(manual.toPath(), pdf.append("%%EOF\n").toString().getBytes());
		ListView pages = pagesShown(new Intent(app.activity, PdfViewActivity.class).putExtra("uri", manual.getPath()));
		assertEquals(300, pages.getCount());
		assertTrue(pages.getChildCount() > 0 && pages.getChildCount() < 5);
		// Scrolled to the end, the last page is drawn.
		pages.setSelection(299);
		ShadowLooper.idleMainLooper();
		assertEquals(299, pages.getLastVisiblePosition());
		int width = pages.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width * 595 / 842, pageHeight(pages.getChildAt(pages.getChildCount() - 1)));
	}
}
