package reporting;

/**
 * The report of the running session: its recorder and its key, the trace file path.
 */
public final class ReportSession {
    public Object recorder;
    public Object sessionKey;

    public ReportSession(Object recorder) {
        this.recorder = recorder;
    }
}
