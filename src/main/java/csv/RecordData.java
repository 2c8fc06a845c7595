package csv;

import java.util.ArrayList;

/**
 * One recorded page of an SVG screen: a row per shown value.
 */
public final class RecordData {
    public final ArrayList<RecordRow> rows;

    public RecordData(ArrayList<RecordRow> rows) {
        this.rows = rows;
    }

    public static final class RecordRow {
        public String name;
        public String value;
        public String unit;
    }
}
