package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;
import pdf.PdfPaths;

/** shareReportPDF on a started app whose device is logged in to the cloud stand-in: the report's PDF is mailed. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportShareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	CloudServer cloud;
	BaseApplicationPlugin plugin;

	@After
	public void tearDown() {
		WebApp.closeWindows();
		cloud.stop();
	}

	private String run(String action, JSONArray args) throws Exception {
		WebApp.Web web = new WebApp.Web();
		plugin.execute(action, args, web);
		return web.answer();
	}

	@Test
	public void shareReportPDFMailsThePdfThroughTheCloud() throws Exception {
		Path data = folder.newFolder("cloud").toPath();
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(data, d -> true, started -> plugin = started, new StringBuffer());
		String report = "{\"master\":{\"category\":\"NORMAL_SCAN\",\"rep_guid\":\"guid-s\",\"vehicleVin\":\"VINS\",\"vehicleNumber\":\"AB-123\","
				+ "\"reportPDFName\":\"shared.pdf\"},\"detail\":{}}";
		assertEquals("0", run("saveDiagReportV2", new JSONArray().put(report)));
		DiagnosticReportModel saved = ((DiagnosticReportModel[]) BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService
				.search("rep_guid='guid-s'", 0, 1).getData())[0];
		File pdf = new File(PdfPaths.resolvePdfPath("shared.pdf"));
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4 shared".getBytes(StandardCharsets.US_ASCII));

		assertEquals("0", run("shareReportPDF", new JSONArray().put(saved.reportId).put("owner@car.test").put("Inspection")));
		Path mail;
		try (Stream<Path> outbox = Files.list(data.resolve("outbox"))) {
			mail = outbox.filter(p -> p.getFileName().toString().startsWith("report_")).findFirst().get();
		}
		JSONObject sent = JSON.parseObject(new String(Files.readAllBytes(mail.resolve("mail.json")), StandardCharsets.UTF_8));
		assertEquals("owner@car.test", sent.getString("email"));
		assertEquals("Inspection", sent.getString("reportTitle"));
		assertEquals("VINS", sent.getString("vin"));
		assertEquals("AB-123", sent.getString("plateNumber"));
		assertEquals("%PDF-1.4 shared", new String(Files.readAllBytes(mail.resolve("shared.pdf")), StandardCharsets.US_ASCII));
	}
}
