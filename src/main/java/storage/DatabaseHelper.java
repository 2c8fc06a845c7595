package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.quaretro.DummyServiceBase;

/**
 * The app's one database, xtooldb.db in the files directory: the bundled copy that
 * DummyServiceBase.extractDatabase unpacks, or a new file when there is none. The tables the app
 * writes are created when missing: reports, backups, diagnosis business data, download logs, push messages and the idm mappings.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "xtooldb.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, databasePath(context), null, DATABASE_VERSION);
    }

    public static String databasePath(Context context) {
        String path = DummyServiceBase.extractDatabase(context);
        return TextUtils.isEmpty(path) ? DATABASE_NAME : path;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_report (rep_id INTEGER PRIMARY KEY AUTOINCREMENT, rep_guid TEXT, rep_name TEXT, rep_category TEXT, rep_pdf_name TEXT, rep_pdf_md5 TEXT, rep_pdf_basis TEXT, create_time INTEGER, synced INTEGER, state TEXT, veh_name TEXT, veh_model TEXT, veh_vin TEXT, veh_number TEXT, trace_file TEXT, remarks TEXT, pack_id TEXT, pack_name TEXT, pack_ver TEXT, diag_duration INTEGER, diag_path TEXT, diag_sys_id INTEGER, diag_tpms_param TEXT, app_ver TEXT, ui_ver TEXT, model TEXT, cust_name TEXT, cust_email TEXT, cust_tel TEXT, content BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS backup_data (Guid TEXT PRIMARY KEY, BusinessType TEXT, BusinessData BLOB, CreateTime INTEGER, TryTimes INTEGER, BackupState INTEGER, BackupTime INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_biz_data (Guid TEXT PRIMARY KEY, BusinessType TEXT, BusinessKey TEXT, BusinessData BLOB, AccountFlag INTEGER, UpdateTime INTEGER, CreateTime INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS download_log (Guid TEXT PRIMARY KEY, AppVersion TEXT, OSVersion TEXT, ResType TEXT, ResCode TEXT, DownloadUrl TEXT, FilePath TEXT, FileSize INTEGER, DownloadSize INTEGER, DownloadIndex INTEGER, DownloadBegin INTEGER, DownloadEnd INTEGER, DownloadSpeed REAL, Result INTEGER, ResultCode INTEGER, ResultMsg TEXT, SyncState INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS message_push (batchNo TEXT PRIMARY KEY, sessionID TEXT, timestamp INTEGER, renewTime TEXT, createTime TEXT, allAck INTEGER, serialNo TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS message_item (batchNo TEXT, msgId TEXT PRIMARY KEY, msgTime INTEGER, msgBusiness TEXT, msgType TEXT, msgPopPage TEXT, msgImg TEXT, msgImgAct TEXT, msgImgActParam TEXT, msgTitle TEXT, msgText TEXT, msgBtnPrimary TEXT, msgBtnPrimaryText TEXT, msgBtnPrimaryParam TEXT, msgBtnSecondary TEXT, msgBtnSecondaryText TEXT, msgBtnSecondaryParam TEXT, msgClose TEXT, msgClosePosition TEXT, msgCloseText TEXT, msgCloseParam TEXT, ackDateTime TEXT, isRead INTEGER, isDelete INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS _IDM (idm TEXT, packid TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
