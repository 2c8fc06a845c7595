/*
 * Runs backup work on the handler's looper thread, chosen by the message code. Code 4096 reports
 * device and firmware version info to the cloud. Code 4099 writes unsent diagnostic events into a
 * folder and stores them as one backup entry. Code 4097 processes pending rows of the backup_data
 * table. The cases fall through, so 4096 runs all three steps and 4099 runs the last two. After
 * the switch, the owning service's busy flag is cleared so that BackupService accepts the next
 * trigger.
 */
package backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.backup.diagnosis.event.DiagEvent;
import com.draronex.appcore.backup.diagnosis.event.DiagEventBackups;
import com.draronex.appcore.backup.diagnosis.event.DiagEventDatabase;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.FormatUtils;
import com.draronex.settings.SessionState;

import app.archive.ArchiveUtils;
import app.archive.FileUtils;
import app.context.DraroNexContext;
import app.storage.DiagnosisDirs;
import camera.util.DiagnosisPaths;
import diag.log.DiagLog;
import sequential.BackupPaths;
import widget.StringCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 消息执行工作者
 */
public final class BackupHandler extends Handler {

    /**
     * Row limit for each unsent-event query, passed as the query's LIMIT, so one pass reads at
     * most 20 events, oldest first.
     */
    private static final int MAX_BACKUP_DB = 20;    // 诊断事件一次最大查询数量
    /**
     * Events stop being added once their saved file bytes reach this total (100 * 1024 * 1024 =
     * 104,857,600). The check runs after each event is added, so the last event can push the total
     * past it.
     */
    private static final long MAX_BACKUP_EVENT_BYTES = 100 * 1024 * 1024;   // 100mb
    /**
     * Created lazily by prepareDatabase and shared with BackupService.saveEntry, which also calls
     * prepareDatabase before using it.
     */
    public DiagnosticReportDao database;
    /**
     * Owning service: it supplies the context for the DAO and the busy flag that is cleared after
     * each message.
     */
    public BackupService service;

    /**
     * Creates the DAO on the first call that finds a full service, settings and context chain, and
     * returns at once on later calls. If any link is null, database stays null, so every caller
     * must check it afterwards.
     */
    public final void prepareDatabase() {
        if (database != null) {
            return;
        }
        if (service == null || service.settings == null || service.settings.context == null) {
            // 没有上下文
            return;
        }
        database = new DiagnosticReportDao(service.settings.context);
    }

    @Override
    public final void handleMessage(Message msg) {
        String tag = "BKP";
        String subject;
        // No case block ends in break before the next one, so execution falls from 4096 into 4099
        // and from 4099 into 4097. Only 4097 and default leave the switch.
        switch (msg.what) {
            case 4096: { // 上报版本信息，然后继续执行事件备份与数据备份
                subject = "version info";
                DiagLog.verbose("%s simple data start...", tag);
                // 登录成功后上报版本信息
                if (service != null) {
                    SessionState env = DraroNexContext.instance.settings.state;
                    String appVersion = env.appVersion;
                    String uiVersion = env.getAppVersionName();
                    Map reportInfo = null;
                    // The report is only built when a VCI type is stored; an empty value leaves
                    // reportInfo null, and the step logs a skip.
                    String algo = DiagnosisPaths.getInstance().getString("VciType", "");
                    if (!TextUtils.isEmpty(algo)) {
                        // For a stored type such as 2, the code becomes VCI2_VCI and the name
                        // becomes vci2.bin after lowercasing with the English locale.
                        String firmwareCode = String.format("VCI%s_VCI", algo);                 // 固件编码
                        String firmwareName = String.format("VCI%s.BIN", algo).toLowerCase(Locale.ENGLISH);   // 固件名称
                        reportInfo = new HashMap();
                        reportInfo.put("firmwareCode", firmwareCode);
                        reportInfo.put("firmwareName", firmwareName);
                        // A value of -1 means no firmware version is saved. In that case the
                        // partly filled map is discarded and nothing is reported.
                        int firmwareVersion = DiagnosisPaths.getInstance().getInt("VciVersion", -1);
                        if (firmwareVersion != -1) {
                            reportInfo.put("firmwareVersion", firmwareVersion);
                            String padEspVersion = DiagnosisPaths.getInstance().getString("PadEspVersion", "");
                            String vciEspVersion = DiagnosisPaths.getInstance().getString("VciEspVersion", "");
                            reportInfo.put("padEspVersion", padEspVersion);
                            reportInfo.put("vciEspVersion", vciEspVersion);
                            int vciBootFirmwareVersion = DiagnosisPaths.getInstance().getInt("VciBootVersion", 0);
                            // A boot version of 0 is treated as absent and reported as an empty
                            // string instead of being formatted.
                            String vciBootVersion = vciBootFirmwareVersion == 0 ? "" : DiagnosisPaths.formatVersion(vciBootFirmwareVersion);
                            reportInfo.put("vciBootVersion", vciBootVersion);
                        } else {
                            reportInfo = null;
                        }
                    }
                    if (reportInfo == null) {
                        DiagLog.verbose("%s fail. (Parameter empty)", "BKP " + subject);
                    } else {
                        // 设备SN号，应用版本
                        reportInfo.put("sno", DeviceInfo.getSerialNo(AppContext.getContext()));
                        reportInfo.put("appVersion", appVersion);
                        reportInfo.put("uiVersion", uiVersion);
                        //Android 系统版本
                        reportInfo.put("osVersion", DeviceInfo.getProductVersion());
                        reportInfo.put("osCode", DeviceInfo.getOsVersionName());
                        //设备产品编码
                        reportInfo.put("productType", DeviceInfo.getModel(AppContext.getContext()));
                        reportInfo.put("hardwareInfo", DeviceInfo.getHardwareInfo());

                        // 上传数据有变化才需要更新
                        String reportInfoString = JSON.toJSONString(reportInfo);
                        String reportInfoMD5 = FileUtils.getMD5FromString(reportInfoString);
                        String lastReportFlag = DiagnosisPaths.getInstance().getString("LastReportFlag", "");
                        if (reportInfoMD5.equals(lastReportFlag)) {
                            DiagLog.verbose("%s skip. (Same data)", "BKP " + subject);
                        } else if (!DraroNexContext.instance.isAuthorized()) {
                            DiagLog.verbose("%s fail. (Network unavailable)", "BKP " + subject);
                        } else {
                            StateResult availableStateResult = CloudServices.getInstance().getAuthSvc().reportVersionInfo(reportInfoString);
                            if (availableStateResult != null && availableStateResult.isSuccess()) {
                                DiagLog.verbose("%s success. ", "BKP " + subject);
                                DiagnosisPaths.getInstance().putString("LastReportFlag", reportInfoMD5);
                            } else {
                                // A null result is logged with the code N/A.
                                DiagLog.errorAlways("%s error. (%s)", "BKP " + subject, availableStateResult != null ? availableStateResult.code : "N/A");
                            }
                        }
                    }
                }// end of if (service != null) {
                DiagLog.verbose("%s simple data end...", tag);
            }
            // fall through
            case 4099: { // 诊断事件备份，然后继续执行数据备份
                DiagLog.verboseAlways("%s diag event start...", tag);

                // Each run writes into a new folder named by a random UUID under the events
                // directory, and the same UUID identifies the resulting DiagEventBackups entry.
                long backupEventTotalBytes = 0;
                String backupEventUid = UUID.randomUUID().toString();
                String backupEventFolder = BackupPaths.joinPath(DiagnosisDirs.getEventsDir(), backupEventUid);
                LinkedList<String> backupEventGuids = null;
                DiagEventDatabase eventDatabase = DiagEventDatabase.getInstance();
                // If the event database cannot be opened, backupEventGuids stays null and the save
                // step below is skipped.
                if (eventDatabase.initializeDatabase() != null) {
                    Cursor eventCursor = null;
                    try {
                        // 查询未发送的事件
                        String selection = FormatUtils.string("%s = ?", "Sent");
                        String[] selectionArgs = {"0"};
                        String orderBy = FormatUtils.string("%s ASC", "Timestamp");
                        String limit = String.valueOf(MAX_BACKUP_DB);
                        // Selects at most MAX_BACKUP_DB rows of EventsBasic whose Sent column is
                        // 0, ordered by Timestamp with the oldest first.
                        eventCursor = eventDatabase.initializeDatabase().query("EventsBasic", null,
                                selection, selectionArgs, null, null, orderBy, limit);
                        while (eventCursor != null && eventCursor.moveToNext()) {
                            DiagEvent event = eventDatabase.readEvent(eventCursor);
                            // Each event's items are loaded by its Guid before the event is
                            // written to a file in the run's folder.
                            event.Items = eventDatabase.queryEventItems(event.Guid);
                            long saveTotalBytes = eventDatabase.saveEventFile(backupEventFolder, event);
                            // Only events whose file write returned a positive byte count are
                            // listed. Others stay unsent and are selected again on a later run.
                            if (saveTotalBytes > 0) {
                                if (backupEventGuids == null) {
                                    backupEventGuids = new LinkedList<>();
                                }
                                backupEventGuids.add(event.Guid);
                                backupEventTotalBytes += saveTotalBytes;
                            }
                            // 达到最大上限
                            if (backupEventTotalBytes >= MAX_BACKUP_EVENT_BYTES) {
                                break;
                            }
                        }// end of while loop
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 出错时放弃本次已保存的事件
                        backupEventGuids = null;
                    } finally {
                        // 没有保存任何事件，删除事件文件夹
                        if (ArrayUtil.isNullOrEmpty(backupEventGuids)) {
                            // The folder is removed whenever no event was kept, including after an
                            // exception, because the catch block empties the list.
                            FileUtils.delete(backupEventFolder);
                        }
                        eventDatabase.closeCursor(eventCursor);
                    }
                }
                // 包含事件的文件夹存在，就可以进行备份
                if (!ArrayUtil.isNullOrEmpty(backupEventGuids)) {
                    // All kept events become one BackupsEntry, which saveEntry inserts into
                    // backup_data.
                    BackupsEntry entry = new DiagEventBackups(backupEventUid, backupEventFolder, backupEventGuids).convert2BackupData();
                    String backupName = FileUtils.getFileName(backupEventFolder);
                    DraroNexContext app = DraroNexContext.instance;
                    BackupService backupService;
                    boolean saved;
                    // Saving needs DraroNexContext.instance and its userDataManager. If either is
                    // null or saveEntry returns false, the events are not marked and are picked
                    // again on the next run.
                    if (app != null && (backupService = app.userDataManager) != null && backupService.saveEntry(entry)) {
                        DiagLog.infoAlways("%s save success => %s", "BKP diag event", backupName);
                        saved = true;
                    } else {
                        DiagLog.errorAlways("%s save fail => %s", "BKP diag event", backupName);
                        saved = false;
                    }
                    // Events are marked sent only after the entry is saved, so a failed save
                    // leaves them eligible for the next query.
                    if (saved) {
                        // 标记事件为已发送
                        String processName = FileUtils.getFileName(backupEventFolder);
                        DiagEventDatabase sentDatabase = DiagEventDatabase.getInstance();
                        boolean processed = false;
                        if (sentDatabase.initializeDatabase() != null && !ArrayUtil.isNullOrEmpty(backupEventGuids)) {
                            // One compiled UPDATE is reused for every Guid inside a single
                            // transaction. If any update throws, setTransactionSuccessful is not
                            // reached, and endTransaction rolls back all the updates, leaving
                            // processed false.
                            SQLiteStatement statement = sentDatabase.initializeDatabase()
                                    .compileStatement(FormatUtils.string("UPDATE %s SET %s = 1 WHERE %s = ?",
                                            "EventsBasic", "Sent", "Guid"));
                            sentDatabase.initializeDatabase().beginTransaction();
                            try {
                                for (String guid : backupEventGuids) {
                                    // Empty Guids are skipped and never bound.
                                    if (!TextUtils.isEmpty(guid)) {
                                        statement.clearBindings();
                                        statement.bindString(1, guid);
                                        statement.executeUpdateDelete();
                                    }
                                }
                                sentDatabase.initializeDatabase().setTransactionSuccessful();
                                processed = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                sentDatabase.initializeDatabase().endTransaction();
                                statement.close();
                            }
                        }
                        if (processed) {
                            DiagLog.infoAlways("%s process success => %s", "BKP diag event", processName);
                        } else {
                            DiagLog.errorAlways("%s process fail => %s", "BKP diag event", processName);
                        }
                    }
                }
                DiagLog.verboseAlways("%s diag event end...", tag);
            }
            // fall through
            case 4097: { // 数据备份
                subject = "data";
                DiagLog.verbose("%s backup data start...", tag);

                // Without a DAO, this step ends here, and the busy flag is still cleared after the
                // switch.
                prepareDatabase();
                if (database == null) {
                    DiagLog.verbose("%s skip.(DB is null)", "BKP " + subject);
                    DiagLog.verbose("%s backup data end...", tag);
                    // DB为null不能进行下面的备份操作
                    break;
                }

                // 1、执行StringCodec工具的验证
                if (!StringCodec.isAvailable()) {
                    DiagLog.verbose("%s skip. (Environment unavailable)", "BKP " + subject);
                    DiagLog.verbose("%s backup data end...", tag);
                    break;
                }

                // 2、获取未执行备份的数据
                List<BackupsEntry> BackupDatas = new ArrayList<>();
                Cursor cursor = null;
                int nowBackupCount = 0;
                try {
                    // 2-1、查询操作
                    String selection = String.format(Locale.ENGLISH, "%s = ?", "BackupState");
                    String[] selectionArgs = {"0"};
                    String orderBy = String.format(Locale.ENGLISH, "%s DESC", "CreateTime");
                    String limit = "20";
                    // Reads up to 20 rows of backup_data with BackupState 0, with the newest
                    // CreateTime first.
                    cursor = database.getDatabase().query("backup_data", null,
                            selection, selectionArgs, null, null, orderBy, limit);

                    // 2-2、数据整理
                    while (cursor != null && cursor.moveToNext()) {
                        BackupsEntry data = new BackupsEntry();
                        data.Guid = cursor.getString(cursor.getColumnIndex("Guid"));
                        data.BusinessType = cursor.getString(cursor.getColumnIndex("BusinessType"));
                        data.BusinessData = cursor.getBlob(cursor.getColumnIndex("BusinessData"));
                        data.CreateTime = cursor.getLong(cursor.getColumnIndex("CreateTime"));
                        data.TryTimes = cursor.getInt(cursor.getColumnIndex("TryTimes"));
                        data.BackupState = cursor.getInt(cursor.getColumnIndex("BackupState"));
                        data.BackupTime = cursor.getInt(cursor.getColumnIndex("BackupTime"));
                        BackupDatas.add(data);
                    }
                } catch (Exception e) {
                    // If the query or a read fails, the rows collected before the error are kept
                    // and processed; the cursor is still closed in finally.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (ArrayUtil.isNullOrEmpty(BackupDatas)) {
                    // 无数据直接跳过
                    DiagLog.verbose("%s skip.(No data)", "BKP " + subject);
                    DiagLog.verbose("%s backup data end...", tag);
                    break;
                }

                // 3、备份数据处理
                int dataCount = BackupDatas.size();
                DiagLog.verbose("%s start.(%d)", "BKP " + subject, dataCount);

                for (BackupsEntry data : BackupDatas) {
                    try {
                        // 3-1、对数据进行处理
                        String dataMessage = null;
                        // Rows with null or empty BusinessData are left as they are and stay
                        // pending.
                        if (data.BusinessData != null && data.BusinessData.length != 0) {
                            // 数据解压
                            dataMessage = ArchiveUtils.decompressForGzip(data.BusinessData);

                            // 验证是否可以进行上传
                            boolean isValidStatus = StringCodec.isValid(data.BusinessType, dataMessage);
                            // Valid rows count toward nowBackupCount and are deleted from the
                            // table. If the delete returns -1, the row is kept with BackupState
                            // set to 1, so the state-0 query no longer selects it.
                            if (isValidStatus) {
                                // 合法数据
                                nowBackupCount++;

                                // 4、整理数据
                                long deleteStatus = database.deleteBackup(data.Guid);
                                if (deleteStatus == -1) {
                                    // 删除失败
                                    data.BackupState = 1;
                                    database.updateBackup(data);
                                    continue;
                                }
                            } else {
                                // 非法数据，解析失败(执行次数+1)
                                data.TryTimes += 1;
                                // Invalid rows keep BackupState 0 with TryTimes raised by one, so
                                // they are read again on each later run.
                                database.updateBackup(data);
                            }
                        }
                    } catch (Exception e) {
                        // An exception for one row is logged, and the loop moves on to the next
                        // row.
                        e.printStackTrace();
                    }
                }// end of for loop

                // Logs valid rows over rows read, for example 3/20 when three of twenty rows
                // passed validation.
                DiagLog.verbose("%s end.(%d/%d)", "BKP " + subject, nowBackupCount, dataCount);
                DiagLog.verbose("%s backup data end...", tag);
                break; // 本次任务执行结束
            }
            default:
                break;
        }
        // 任务结束，恢复空闲状态
        if (service != null) {
            if (service.busy != null) {
                service.busy.set(false);
            }
            DiagLog.verbose("%s work completed, idle...", tag);
        }
    }

    /**
     * The looper decides which thread runs handleMessage; BackupService passes its HandlerThread
     * looper so that backups run off the caller's thread.
     */
    public BackupHandler(Looper looper, BackupService service) {
        super(looper);
        this.service = service;
    }
}
