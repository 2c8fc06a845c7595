package store;

/**
 * What saves the reports of a store (the report DAO).
 */
public interface ReportHandler {
}
