package logging;

/**
 * One trace line from the engine (a CAN frame): its id and data as text, as parsed from the
 * entry's JSON by TraceLogHandler and published to the UI as JSON again.
 */
public final class LogEntry {
    public String id;
    public String data;
}
