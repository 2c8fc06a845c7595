/*
 * Opens an OBD SQLite file and reads paged OBDModel lists from the table for a locale, either by
 * codes or by sub-system. The constructor opens the file and picks the table once. Both query
 * methods then read tableName, return an empty list when the database failed to open, and sort by
 * prot in descending order. A skipped row or a read error gives a shorter list, not an exception.
 */
package app.quaretro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.activity.b_2;

import com.draronex.appcore.database.OBDModel;

import java.util.ArrayList;
import java.util.List;

public final class ObdDatabase {
    public String locale;

    public SQLiteDatabase database;
    public String tableName;

    /**
     * If opening fails, database stays null and the table falls back to obd.
     */
    public ObdDatabase(String locale, String path) {
        this.locale = locale;
        try {
            this.database = SQLiteDatabase.openDatabase(path, null, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.tableName = DummyServiceBase.tableNameForLocale(this.locale);
        // Use the localized table only if it exists and holds rows
        boolean hasRows = false;
        Cursor cursor = null;
        try {
            if (this.database != null) {
                // The table is checked in sqlite_master first, so selecting from a missing
                // localized table cannot fail.
                cursor = this.database.rawQuery("select * from sqlite_master where type=\"table\" and name=?",
                        new String[]{this.tableName});
                if (cursor.getCount() > 0) {
                    cursor.close();
                    cursor = null;
                    cursor = this.database.rawQuery("select * from " + this.tableName, null);
                    if (cursor.getCount() > 0) {
                        hasRows = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When the localized table is missing or empty, the default table is used, so fr with no
        // obd_fr rows reads obd.
        if (!hasRows) {
            this.tableName = DummyServiceBase.tableNameForLocale(null);
        }
    }

    /**
     * Two or more codes match exactly through an IN list. One code matches as a substring, so P01
     * also finds P0100. A nonzero prot keeps rows of that protocol and of protocol 0, and the
     * descending sort puts protocol-specific rows first.
     */
    public final List<OBDModel> queryByCodes(String[] codes, int prot, int page, int pageSize) {
        ArrayList<OBDModel> list = new ArrayList<>();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return list;
        }
        String sql = b_2.q(b_2.t("select * from "), this.tableName, " where ");
        String codeList = "";
        String[] codeArgs = new String[codes.length];
        // Builds one placeholder per code. For three codes the text becomes ?,?,? once the
        // trailing comma is cut.
        for (int index = 0; index < codes.length; index++) {
            codeList = codeList + "?,";
            codeArgs[index] = String.valueOf(codes[index]);
        }
        if (!TextUtils.isEmpty(codeList)) {
            codeList = codeList.substring(0, codeList.length() - 1);
        }
        String[] args = null;
        if (!TextUtils.isEmpty(codeList)) {
            if (codes.length > 1) {
                sql = sql + " code in (" + codeList + ") ";
                args = codeArgs;
            } else {
                sql = sql + " code like ? ";
                args = new String[]{"%" + codes[0] + "%"};
            }
        }
        if (prot != 0) {
            sql = sql + "AND prot in (0, " + prot + ")";
        }
        // Pages count from zero, so page 2 of size 20 skips 40 rows.
        int offset = page * pageSize;
        String query = sql + " order by prot desc  LIMIT " + pageSize + " OFFSET " + offset;
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            try {
                int[] columnIndexs = OBDModel.getColumnIndexs(cursor);
                // Rows that parse to null are skipped. A read error keeps the rows already parsed.
                while (cursor.moveToNext()) {
                    OBDModel model = OBDModel.parseFromCursor(cursor, columnIndexs);
                    if (model != null) {
                        list.add(model);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        list.size();
        return list;
    }

    /**
     * An empty sub-system lists the whole table. Otherwise the value is matched as a substring. A
     * positive prot needs an exact protocol match, and zero or less applies no protocol filter.
     */
    public final List<OBDModel> queryBySubSystem(String subSystem, int prot, int page, int pageSize) {
        ArrayList<OBDModel> list = new ArrayList<>();
        SQLiteDatabase db = this.database;
        if (db == null) {
            return list;
        }
        String sql = b_2.t("select * from ").append(this.tableName).toString();
        String[] args = null;
        if (!TextUtils.isEmpty(subSystem)) {
            sql = b_2.t(sql).append(" where subSystem  like  ? ").toString();
            String pattern = b_2.o("%", subSystem, "%");
            // Turn HTML-escaped apostrophes back into plain ones
            if (pattern.contains("&#39;")) {
                pattern = pattern.replaceAll("&#39;", "'");
            }
            args = new String[]{pattern};
        }
        if (prot > 0) {
            // The keyword depends on whether the sub-system clause exists. With no sub-system and
            // prot 5, the query becomes select * from obd where prot=5, followed by the sort and
            // page clauses.
            sql = sql + (args == null ? " where" : " AND") + " prot=" + prot;
        }
        int offset = page * pageSize;
        String query = sql + " order by prot desc  LIMIT " + pageSize + " OFFSET " + offset;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, args);
            if (cursor != null) {
                int[] columnIndexs = OBDModel.getColumnIndexs(cursor);
                while (cursor.moveToNext()) {
                    OBDModel model = OBDModel.parseFromCursor(cursor, columnIndexs);
                    if (model != null) {
                        list.add(model);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
