package com.peldatix.executor;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.archive.ArchiveUtils;
import app.context.DraroNexContext;
import app.report.DiagnosticReportRecorder;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.peldatix.plugin.BaseApplicationPlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report recorder of a started app: the VIN scan record its session's stop keeps for the backup. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportRecorderTest {

	@Rule
	public final WebApp app = new WebApp();

	@Test
	public void vinScanRecordKeepsTheSessionsDuration() throws Exception {
		long begin = System.currentTimeMillis();
		DiagnosticReportRecorder recorder = BaseApplicationPlugin.draroNexContext.diagnosisRunner.diagnosisState.reportService.diagnosticReport;
		recorder.start(new RepairShopInfo());
		recorder.updateDiagnosticTarget("LXH_VINSCAN", "1.00", "VIN scan");
		recorder.tempData.setVehicleVin("WVWZZZ1JZXW000001");
		Thread.sleep(200);
		recorder.stop();
		long elapsed = System.currentTimeMillis() - begin;
		try (Cursor row = DraroNexContext.instance.userDataManager.handler.database.getDatabase()
				.query("backup_data", new String[] { "BusinessData" }, "BusinessType = ?", new String[] { "DIAG_RPT" }, null, null, null)) {
			row.moveToFirst();
			String record = ArchiveUtils.decompressForGzip(row.getBlob(0));
			int duration = JSON.parseObject(record).getJSONObject("report").getJSONObject("master").getIntValue("duration");
			assertTrue(record, duration >= 200 && duration <= elapsed);
		}
	}
}
