package store;

/**
 * The saved reports: their handler, and the lists read from it, dropped after each save.
 */
public final class ReportStore {
    public ReportHandler handler;
    public Object reportCache;
    public Object detailCache;

    public ReportStore(ReportHandler handler) {
        this.handler = handler;
    }
}
