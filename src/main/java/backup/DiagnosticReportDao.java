/*
 * Reads diagnostic reports from the diag_report table, and reads, updates and deletes rows of the
 * backup_data and download_log tables in a SQLite database. Report queries go through the
 * inherited queryRaw, and buildReportModel maps each row to a DiagnosticReportModel, so
 * searchReports and findReport share one column mapping. loadReportContent instead decodes the
 * compressed content column on its own. The backup and download-log operations reach the database
 * through the same DatabaseHelper cast of the inherited store and bind the Guid as a parameter.
 * searchReports and the backup_data methods catch exceptions, print them and fall back to an empty
 * page, null or -1, while deleteDownloadLog lets them propagate.
 */
package backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportTempData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.archive.ArchiveUtils;
import storage.DatabaseHelper;
import app.quaretro.DummyServiceBase;

public final class DiagnosticReportDao extends DummyServiceBase {
    /**
     * 查询诊断报告列表
     */
    public SearchResult<DiagnosticReportModel> searchReports(String whereClause, int pageIndex, int pageSize) {
        List<DiagnosticReportModel> list = new ArrayList<>();
        String totalSqlTpl = "SELECT COUNT(*) FROM %s %s;";
        String dataSqlTpl = "SELECT %s FROM %s %s ORDER BY create_time DESC LIMIT %d OFFSET %d;";
        // The projection leaves out content and rep_pdf_basis, so models from a search have those
        // fields unset and stay light; findReport selects every column, including the content
        // blob.
        String columns = "rep_id,rep_guid,rep_name,rep_category,rep_pdf_name,rep_pdf_md5,create_time,synced,state,veh_name,veh_model,veh_vin,veh_number,trace_file,remarks,pack_id,pack_name,pack_ver,diag_path,diag_duration,diag_sys_id,app_ver,ui_ver,model,cust_name,cust_email,cust_tel";
        if (TextUtils.isEmpty(columns)) {
            columns = "*";
        }
        // A non-empty caller filter is prefixed with WHERE and spliced unchanged into both the
        // count query and the page query, so both describe the same row set; an empty or null
        // filter selects all rows.
        whereClause = TextUtils.isEmpty(whereClause) ? "" : "WHERE " + whereClause;
        // 先查询总数
        String sql = String.format(Locale.ENGLISH, totalSqlTpl, "diag_report", whereClause);
        // total stays 0 if the count query returns no row or throws, which skips the page query
        // and yields an empty data array.
        int total = 0;
        Cursor c = null;
        try {
            c = queryRaw(sql, null);
            if (c != null && c.getCount() > 0) {
                c.moveToNext();
                total = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // 查询当前分页数据
        if (total > 0) {
            // pageIndex is zero-based: pageIndex 2 with pageSize 20 gives LIMIT 20 OFFSET 40,
            // which is rows 41 to 60 in newest-first create_time order.
            sql = String.format(Locale.ENGLISH, dataSqlTpl, columns, "diag_report", whereClause, pageSize, pageSize * pageIndex);
            c = null;
            try {
                c = queryRaw(sql, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        list.add(buildReportModel(c));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        SearchResult<DiagnosticReportModel> result = new SearchResult<>();
        // data is always an array of exactly list.size() elements, empty rather than null when
        // nothing matched, so toArray fills it in place.
        result.setData(new DiagnosticReportModel[list.size()]);
        if (list.size() > 0) {
            list.toArray((DiagnosticReportModel[])result.getData());
        }
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        // total counts every matching row, not just this page, so callers can work out the page
        // count from it.
        result.setTotal(total);
        return result;
    }

    public DiagnosticReportDao(Context context) {}

    /**
     * Returns the first row for reportId, mapped from all columns including content, or null when
     * queryRaw gives no cursor or no row matches.
     */
    public DiagnosticReportModel findReport(int reportId) {
        String sql = "SELECT * FROM diag_report WHERE rep_id="+reportId+";";
        Cursor c = queryRaw(sql, null);
        DiagnosticReportModel modelData = null;
        if (c == null) {
            return modelData;
        }
        if (c.moveToNext()) {
            modelData = buildReportModel(c);
        }
        c.close();
        return modelData;
    }

    /**
     * content holds gzip-compressed JSON, which is decompressed to text and parsed into a
     * ReportTempData. The result is null when there is no row, no content column, or a null or
     * empty blob, and the finally closes the cursor even when decompression or parsing throws.
     */
    public ReportTempData loadReportContent(int reportId) {
        String sql = "SELECT content FROM diag_report WHERE rep_id="+reportId+";";
        Cursor c = queryRaw(sql, null);
        ReportTempData modelData = null;
        if (c == null) {
            return modelData;
        }
        try {
        if (c.moveToNext()) {
            int contentIdx = c.getColumnIndex("content");
            if (contentIdx > -1) {
                byte[] byContentData = c.getBlob(contentIdx);
                if (byContentData != null && byContentData.length > 0) {
                    String contentData = ArchiveUtils.decompressForGzip(byContentData);
                    modelData = JSON.parseObject(contentData, ReportTempData.class);
                }
            }
        }
        } finally {
            c.close();
        }
        return modelData;
    }

    /**
     * Each column is looked up by name and copied only when getColumnIndex finds it, so the same
     * mapper serves both the narrow search projection and SELECT *; columns that are absent leave
     * the model's defaults.
     */
    public DiagnosticReportModel buildReportModel(Cursor c) {
        DiagnosticReportModel modelData = new DiagnosticReportModel();
        int idx;
        idx = c.getColumnIndex("rep_id");
        if (idx > -1) {
            modelData.reportId = c.getInt(idx);
        }
        idx = c.getColumnIndex("rep_guid");
        if (idx > -1) {
            modelData.reportGuid = c.getString(idx);
        }
        idx = c.getColumnIndex("rep_name");
        if (idx > -1) {
            modelData.reportName = c.getString(idx);
        }
        idx = c.getColumnIndex("rep_category");
        if (idx > -1) {
            modelData.category = c.getString(idx);
        }
        idx = c.getColumnIndex("rep_pdf_name");
        if (idx > -1) {
            modelData.reportPDFName = c.getString(idx);
        }
        idx = c.getColumnIndex("rep_pdf_md5");
        if (idx > -1) {
            modelData.reportPDFMD5 = c.getString(idx);
        }
        idx = c.getColumnIndex("rep_pdf_basis");
        if (idx > -1) {
            modelData.reportPDFBasis = c.getString(idx);
        }
        idx = c.getColumnIndex("create_time");
        if (idx > -1) {
            try {
                // create_time holds epoch milliseconds; if the read fails, time is left null
                // instead of failing the whole row.
                long createTime = c.getLong(idx);
                modelData.time = new Date(createTime);
            } catch (Exception e) {
                modelData.time = null;
            }
        }
        idx = c.getColumnIndex("synced");
        if (idx > -1) {
            // Any positive integer counts as synced; 0 or a negative value is false.
            modelData.synced = c.getInt(idx) > 0;
        }
        idx = c.getColumnIndex("state");
        if (idx > -1) {
            modelData.state = c.getString(idx);
        }
        idx = c.getColumnIndex("veh_name");
        if (idx > -1) {
            modelData.vehicleName = c.getString(idx);
        }
        idx = c.getColumnIndex("veh_model");
        if (idx > -1) {
            modelData.vehicleModel = c.getString(idx);
        }
        idx = c.getColumnIndex("veh_vin");
        if (idx > -1) {
            modelData.vehicleVin = c.getString(idx);
        }
        idx = c.getColumnIndex("veh_number");
        if (idx > -1) {
            modelData.vehicleNumber = c.getString(idx);
        }
        idx = c.getColumnIndex("trace_file");
        if (idx > -1) {
            modelData.traceFile = c.getString(idx);
        }
        idx = c.getColumnIndex("remarks");
        if (idx > -1) {
            modelData.remarks = c.getString(idx);
        }
        idx = c.getColumnIndex("diag_path");
        if (idx > -1) {
            modelData.diagPath = c.getString(idx);
        }
        idx = c.getColumnIndex("diag_duration");
        if (idx > -1) {
            modelData.duration = c.getInt(idx);
        }
        idx = c.getColumnIndex("diag_sys_id");
        if (idx > -1) {
            modelData.vehSysId = c.getLong(idx);
        }
        idx = c.getColumnIndex("pack_id");
        if (idx > -1) {
            modelData.packageId = c.getString(idx);
        }
        idx = c.getColumnIndex("pack_name");
        if (idx > -1) {
            modelData.packageName = c.getString(idx);
        }
        idx = c.getColumnIndex("pack_ver");
        if (idx > -1) {
            modelData.packageVersion = c.getString(idx);
        }
        idx = c.getColumnIndex("app_ver");
        if (idx > -1) {
            modelData.appVersion = c.getString(idx);
        }
        idx = c.getColumnIndex("ui_ver");
        if (idx > -1) {
            modelData.uiVersion = c.getString(idx);
        }
        idx = c.getColumnIndex("model");
        if (idx > -1) {
            modelData.model = c.getString(idx);
        }
        idx = c.getColumnIndex("cust_name");
        if (idx > -1) {
            modelData.customName = c.getString(idx);
        }
        idx = c.getColumnIndex("cust_email");
        if (idx > -1) {
            modelData.customEmail = c.getString(idx);
        }
        idx = c.getColumnIndex("cust_tel");
        if (idx > -1) {
            modelData.customPhone = c.getString(idx);
        }
        idx = c.getColumnIndex("content");
        if (idx > -1) {
            byte[] value = c.getBlob(idx);
            modelData.content = value;
        }
        return modelData;
    }

    /**
     * Returns the number of backup_data rows whose Guid equals guid, 0 if none match, or -1 after
     * printing an exception.
     */
    public int deleteBackup(String guid) {
        int retValue;
        try {
            String wherePart = String.format(Locale.ENGLISH, "%s = ?", "Guid");
            String[] wherArgs = {guid};

            retValue = getDatabase().delete("backup_data", wherePart, wherArgs);
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }
        return retValue;
    }

    public int updateBackup(BackupsEntry backupEntry) {
        int retValue;
        try {
            String wherePart = String.format(Locale.ENGLISH, "%s = ?", "Guid");
            String[] wherArgs = {backupEntry.Guid};

            ContentValues contentValues = new ContentValues();
            // TryTimes is written on every call. Example: an entry with BackupState 0 and TryTimes
            // 3 only sets TryTimes to 3 and leaves the stored state and time untouched.
            contentValues.put("TryTimes", backupEntry.TryTimes);
            // state and time are only written once the backup has succeeded
            if (backupEntry.BackupState == 1) {
                contentValues.put("BackupState", backupEntry.BackupState);
                contentValues.put("BackupTime", backupEntry.BackupTime);
            }
            // Returns the number of rows updated, or -1 when building or running the update
            // throws, including when backupEntry is null.
            retValue = getDatabase().update("backup_data", contentValues, wherePart, wherArgs);
        } catch (Exception e) {
            e.printStackTrace();
            retValue = -1;
        }
        return retValue;
    }

    public BackupsEntry findBackup(String guid) {
        BackupsEntry backupEntry = null;
        Cursor c = null;
        try {
            String selection = String.format(Locale.ENGLISH, "%s = ?", "Guid");
            String[] selectionArgs = {guid};

            c = getDatabase().query("backup_data", null, selection, selectionArgs, null,
                    null, null, null);
            // Every matching row replaces backupEntry, so with duplicate Guids the last row the
            // cursor yields is returned; the result is null when nothing matches or an exception
            // comes before the first row is built.
            while (c != null && c.moveToNext()) {
                backupEntry = new BackupsEntry();
                backupEntry.Guid = c.getString(c.getColumnIndex("Guid"));
                backupEntry.BusinessType = c.getString(c.getColumnIndex("BusinessType"));
                backupEntry.BusinessData = c.getBlob(c.getColumnIndex("BusinessData"));
                backupEntry.CreateTime = c.getLong(c.getColumnIndex("CreateTime"));
                backupEntry.TryTimes = c.getInt(c.getColumnIndex("TryTimes"));
                backupEntry.BackupState = c.getInt(c.getColumnIndex("BackupState"));
                backupEntry.BackupTime = c.getLong(c.getColumnIndex("BackupTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return backupEntry;
    }

    /**
     * Casts the inherited store to DatabaseHelper on each call. A store of another type raises
     * ClassCastException, which the backup methods catch and turn into -1 or null.
     */
    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = ((DatabaseHelper) this.store).getWritableDatabase();
        return db;
    }

    /**
     * Unlike the backup methods, errors propagate to the caller. A null guid makes bindString
     * throw IllegalArgumentException before the statement runs.
     */
    public int deleteDownloadLog(String guid) {
        SQLiteDatabase db = ((DatabaseHelper) this.store).getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("DELETE FROM download_log WHERE Guid = ?");
        statement.bindString(1, guid);
        try {
            // Returns the number of deleted rows; the finally releases the compiled statement even
            // if execution throws.
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
