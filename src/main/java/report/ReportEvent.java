package report;

/**
 * The vehicle data of the running session (data, the recorder) and the trace it is logged in.
 */
public final class ReportEvent {
    public Object data;
    public Object traceName;

    public ReportEvent(Object data) {
        this.data = data;
    }
}
