package traceevent;

import app.report.DiagnosticReportRecorder;

/**
 * The recorder of the report DAO and the trace file (value) of its session.
 */
public final class NotifyEvent {
    public final DiagnosticReportRecorder recorder;
    public Object value;

    public NotifyEvent(DiagnosticReportRecorder recorder) {
        this.recorder = recorder;
    }
}
