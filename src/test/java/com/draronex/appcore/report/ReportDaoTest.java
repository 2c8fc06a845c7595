package com.draronex.appcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.diagnostic.framework.AppContext;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Diagnostic reports saved to SQLite through ReportDao and paged back, newest first. */
@RunWith(RobolectricTestRunner.class)
public class ReportDaoTest {

	@Test
	public void savedReportsArePagedBackNewestFirstWithoutVinScans() {
		AppContext.init(RuntimeEnvironment.getApplication());
		DiagnosisContext diagnosis = new DiagnosisContext();
		diagnosis.context = RuntimeEnvironment.getApplication();
		ReportDao dao = new ReportDao(diagnosis);

		assertTrue(dao.insertReport(report("G1", "DIAG", "Report one", 1000L)));
		assertTrue(dao.insertReport(report("G2", "VINSCAN", "Vin scan", 2000L)));
		assertTrue(dao.insertReport(report("G3", "DIAG", "Report three", 3000L)));
		// saving the same report again replaces its row
		assertTrue(dao.insertReport(report("G3", "DIAG", "Report three", 3000L)));

		SearchResult first = dao.search(null, 0, 1);
		assertEquals(2, first.getTotal());
		DiagnosticReportModel[] page = (DiagnosticReportModel[]) first.getData();
		assertEquals(1, page.length);
		assertEquals("G3", page[0].reportGuid);
		assertEquals("Report three", page[0].reportName);
		assertEquals("Owner G3", page[0].customName);
		assertEquals("VIN-G3", page[0].vehicleVin);
		assertEquals(3000L, page[0].time.getTime());

		DiagnosticReportModel[] second = (DiagnosticReportModel[]) dao.search(null, 1, 1).getData();
		assertEquals(1, second.length);
		assertEquals("Report one", second[0].reportName);
		assertEquals("Report one", dao.database.findReport(second[0].reportId).reportName);
	}

	private static DiagnosticReportModel report(String guid, String category, String name, long time) {
		DiagnosticReportModel model = new DiagnosticReportModel();
		model.reportGuid = guid;
		model.category = category;
		model.reportName = name;
		model.customName = "Owner " + guid;
		model.vehicleVin = "VIN-" + guid;
		model.time = new Date(time);
		return model;
	}
}
