package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.report.ReportDao;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pdf.PdfPaths;

/** Report jobs of the web UI: save, list, remove, delete all, over the reports SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportExecutorTest {

	private ActionExecutorCenter center;
	private final Web events = new Web();
	private ReportDao reports;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(events);
		reports = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService;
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
}
