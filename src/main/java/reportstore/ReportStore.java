package reportstore;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.report.ReportTempData;

/**
 * Owner of the report recorder: turns the data gathered in a session into a report row.
 */
public interface ReportStore {
    DiagnosticReportModel createModel(ReportTempData tempData);
}
