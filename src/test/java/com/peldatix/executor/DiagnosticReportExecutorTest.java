package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLog;
import com.draronex.appcore.backup.diagnosis.immo.IMMODiagLogBackupsHelper;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.report.ReportDao;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.archive.FileUtils;
import pdf.PdfPaths;

/** Report jobs of the web UI over the reports SQLite: save, list, detail, update, remove, delete all; the report PDFs (made from the page the WebView shows); the immobiliser-key records. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportExecutorTest {

	private ActionExecutorCenter center;
	private final Web events = new Web();
	private ReportDao reports;
	/** The app's WebView. */
	private WebView page;

	@Before
	public void start() throws Exception {
		WebApp app = new WebApp(events);
		app.before();
		center = new ActionExecutorCenter(app.plugin.cordova);
		page = (WebView) app.plugin.webView.getView();
		reports = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
	}

	/** The app's windows go as its process would. */
	@After
	public void stop() {
		WebApp.closeWindows();
	}

	private int save(String guid, String vin) throws Exception {
		return save(guid, vin, null);
	}

	private int save(String guid, String vin, String pdfName) throws Exception {
		Web web = new Web();
		String report = "{\"master\":{\"category\":\"NORMAL_SCAN\",\"rep_guid\":\"" + guid + "\",\"vehicleVin\":\"" + vin
				+ "\",\"reportPDFName\":" + (pdfName == null ? "null" : "\"" + pdfName + "\"") + "},\"detail\":{}}";
		center.execute("saveDiagReportV2", new JSONArray().put(report), web);
		assertEquals("0", web.await("0"));
		return ((DiagnosticReportModel[]) reports.search("rep_guid='" + guid + "'", 0, 10).getData())[0].reportId;
	}

	@Test
	public void savedReportIsListed() throws Exception {
		save("guid-1", "WVWZZZ1JZXW000001");
		center.execute("getDiagReports", new JSONArray().put("").put(0).put(20), new Web());
		String set = events.await("DIAGNOSTIC_REPORT_SET");
		assertTrue(set, set.contains("WVWZZZ1JZXW000001"));
	}

	@Test
	public void removeDiagReportDeletesTheRow() throws Exception {
		int id = save("guid-2", "VIN2");
		Web web = new Web();
		center.execute("removeDiagReport", new JSONArray().put(id), web);
		assertEquals("1", web.await("1"));
		assertNull(reports.database.findReport(id));
	}

	@Test
	public void deleteAllDiagnoseReportsEmptiesTheTable() throws Exception {
		save("guid-3", "VIN3");
		Web web = new Web();
		center.execute("deleteAllDiagnoseReports", new JSONArray(), web);
		assertEquals("SUCCESS", web.await("SUCCESS"));
		assertEquals(0, reports.search("", 0, 10).getTotal());
	}

	/** A PDF where generateReportPDF writes it (PdfPaths.resolvePdfPath), for a saved report. */
	private File pdf(String name) throws Exception {
		File pdf = new File(PdfPaths.resolvePdfPath(name));
		assertTrue(pdf.getParentFile().mkdirs() || pdf.getParentFile().isDirectory());
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		return pdf;
	}

	@Test
	public void queryReportPdfFileFindsTheGeneratedPdf() throws Exception {
		save("guid-4", "VIN4", "report4.pdf");
		File pdf = pdf("report4.pdf");
		Web web = new Web();
		center.execute("queryReportPdfFile", new JSONArray(), web);
		JSONArray list = new JSONObject(web.await("result")).getJSONArray("result");
		assertEquals(1, list.length());
		assertEquals(pdf.getPath(), list.getJSONObject(0).getString("reportPDFPath"));
	}

	@Test
	public void deleteReportPdfFileDeletesOnlyInsideThePdfFolder() throws Exception {
		File pdf = pdf("report5.pdf");
		File outside = new File(pdf.getParentFile().getParentFile(), "keep.pdf");
		Files.write(outside.toPath(), new byte[] { 1 });
		Web web = new Web();
		center.execute("deleteReportPdfFile", new JSONArray().put(new JSONArray().put("report5.pdf").put("../keep.pdf")), web);
		assertTrue(web.await("result").contains("true"));
		assertFalse(pdf.exists());
		assertTrue(outside.exists());
	}

	private DiagnosticReportModel row(int id) {
		return reports.database.findReport(id);
	}

	@Test
	public void updateDiagReportExChangesWhatGetDiagReportDetailSends() throws Exception {
		int id = save("guid-6", "VIN6");
		String update = "{\"master\":{\"reportId\":" + id + ",\"vehicleVin\":\"VIN6B\",\"remarks\":\"brakes checked\"},\"detail\":{}}";
		center.execute("updateDiagReportEx", new JSONArray().put(update), new Web());
		assertTrue(new JSONObject(events.event("DIAGNOSTIC_REPORT_UPDATE_RESULT")).getBoolean("data"));
		center.execute("getDiagReportDetail", new JSONArray().put(id), new Web());
		JSONObject master = new JSONObject(events.event("DIAGNOSTIC_REPORT_DETAIL")).getJSONObject("data").getJSONObject("master");
		assertEquals(id, master.getInt("reportId"));
		assertEquals("VIN6B", master.getString("vehicleVin"));
		assertEquals("brakes checked", master.getString("remarks"));
		assertEquals("guid-6", master.getString("rep_guid"));
	}

	@Test
	public void operationRecordsAreListedUntilCleared() throws Exception {
		// an immobiliser-key record as CtrlHandler stores it (short keys) in the records cache
		IMMODiagLogBackupsHelper.recordCache = null;
		List<IMMODiagLog> records = IMMODiagLogBackupsHelper.loadImmoDiagLogs();
		IMMODiagLog log = new IMMODiagLog();
		log.guid = "immo-1";
		log.vinCode = "VIN7";
		log.operationPath = "Immobilizer/Add key";
		records.add(log);
		IMMODiagLogBackupsHelper.recordCache.putAsString("ImmokeyRecords", JSON.toJSONString(records, log.getNameFilter()));

		center.execute("getOperationRecords", new JSONArray(), new Web());
		JSONArray listed = new JSONObject(events.event("RECENT_DIAG_IMMOKEY_RECORDS")).getJSONArray("data");
		assertEquals(1, listed.length());
		assertEquals("VIN7", listed.getJSONObject(0).getString("vinCode"));
		events.messages.clear();

		Web web = new Web();
		center.execute("clearOperationRecords", new JSONArray(), web);
		assertTrue(web.answer().contains("1"));
		center.execute("getOperationRecords", new JSONArray(), new Web());
		assertEquals(0, new JSONObject(events.event("RECENT_DIAG_IMMOKEY_RECORDS")).getJSONArray("data").length());
	}

	@Test
	public void clearOperationRecordsClearsEveryRecord() throws Exception {
		IMMODiagLogBackupsHelper.recordCache = null;
		List<IMMODiagLog> records = IMMODiagLogBackupsHelper.loadImmoDiagLogs();
		for (String guid : new String[] { "immo-1", "immo-2" }) {
			IMMODiagLog log = new IMMODiagLog();
			log.guid = guid;
			records.add(log);
		}
		IMMODiagLogBackupsHelper.recordCache.putAsString("ImmokeyRecords", JSON.toJSONString(records, records.get(0).getNameFilter()));

		Web web = new Web();
		center.execute("clearOperationRecords", new JSONArray(), web);
		web.answer();
		center.execute("getOperationRecords", new JSONArray(), new Web());
		assertEquals(0, new JSONObject(events.event("RECENT_DIAG_IMMOKEY_RECORDS")).getJSONArray("data").length());
	}

	@Test
	public void removeDiagReportV2RemovesEachReportAndItsRemarks() throws Exception {
		int first = save("guid-8", "VIN8");
		int second = save("guid-9", "VIN9");
		File remarks = new File(PdfPaths.resolvePdfPath("remarks/guid-8"));
		assertTrue(remarks.mkdirs());
		Web web = new Web();
		center.execute("removeDiagReportV2", new JSONArray().put(first + "," + second), web);
		assertEquals("1", web.answer());
		assertNull(row(first));
		assertNull(row(second));
		assertFalse(remarks.exists());
		// a report that is not there is not removed
		web = new Web();
		center.execute("removeDiagReportV2", new JSONArray().put(String.valueOf(first)), web);
		assertEquals("0", web.answer());
	}

	@Test
	public void modifyReportPDFNameRenamesThePdf() throws Exception {
		int id = save("guid-10", "VIN10", "old.pdf");
		File old = pdf("old.pdf");
		Web web = new Web();
		center.execute("modifyReportPDFName", new JSONArray().put(id).put("Customer car.pdf"), web);
		assertEquals("1", web.answer());
		File renamed = new File(PdfPaths.resolvePdfPath("Customer car.pdf"));
		assertFalse(old.exists());
		assertTrue(renamed.isFile());
		assertEquals("Customer car.pdf", row(id).reportPDFName);
		assertEquals(FileUtils.calculateFileMD5(renamed), row(id).reportPDFMD5);
	}

	@Test
	public void printReportPDFPrintsAnExistingPdf() throws Exception {
		File pdf = pdf("print.pdf");
		Web web = new Web();
		center.execute("printReportPDF", new JSONArray().put(pdf.getPath()), web);
		assertEquals("0", web.answer());
		web = new Web();
		center.execute("printReportPDF", new JSONArray().put(pdf.getPath() + ".missing"), web);
		assertEquals("1002", web.answer());
	}

	/** generateReportPDF's arguments: report, page mode, image print, then the company details (logo, name, e-mail, phone, site, address). */
	private static JSONArray pdfArgs(int id, String company) {
		return new JSONArray().put(id).put(1).put(true).put("").put(company).put("a@b.test").put("1").put("w.test").put("Street 1");
	}

	/** generateReportPDF for the report shown (as the web UI shows it: its page in the WebView); the result's data. */
	private JSONObject generate(int id, String shown) throws Exception {
		page.loadDataWithBaseURL(null, shown, "text/html", "utf-8", null);
		events.messages.clear();
		center.execute("generateReportPDF", pdfArgs(id, "Workshop"), new Web());
		return new JSONObject(events.event("GENERATE_REPORT_PDF_RESULT")).getJSONObject("data");
	}

	private static String text(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void generateReportPDFWritesEachReportsPdfAndReusesIt() throws Exception {
		int first = save("guid-11", "VIN11", "report11.pdf");
		int second = save("guid-11b", "VIN11B", "report11b.pdf");
		int[] ids = { first, second };
		String[][] shown = { { "Brake check", "VIN11" }, { "Oil service", "VIN11B" } };
		for (int i = 0; i < 2; i++) {
			JSONObject made = generate(ids[i], "<html><body><h1>" + shown[i][0] + "</h1><p>" + shown[i][1] + "</p></body></html>");
			assertTrue(made.getBoolean("state"));
			assertEquals(ids[i], made.getInt("reportId"));
			assertEquals(PdfPaths.resolvePdfPath(row(ids[i]).reportPDFName), made.getString("pdfPath"));
			String pdf = text(made.getString("pdfPath"));
			assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(" + shown[i][0] + ") Tj") && pdf.contains("(" + shown[i][1] + ") Tj"));
			assertEquals(FileUtils.calculateFileMD5(new File(made.getString("pdfPath"))), row(ids[i]).reportPDFMD5);
		}
		// the same company details again: the first report's PDF is answered, not made anew from the page shown
		JSONObject reused = generate(first, "<p>VIN11B</p>");
		assertTrue(reused.getBoolean("state"));
		assertEquals(PdfPaths.resolvePdfPath("report11.pdf"), reused.getString("pdfPath"));
		assertTrue(text(reused.getString("pdfPath")).contains("(Brake check) Tj"));
	}

	@Test
	public void shareReportPDFNeedsTheDeviceLoggedIn() throws Exception {
		int id = save("guid-12", "VIN12", "report12.pdf");
		pdf("report12.pdf");
		Web web = new Web();
		center.execute("shareReportPDF", new JSONArray().put(id).put("owner@car.test").put("Report"), web);
		assertEquals("20001", web.answer());
	}
}
