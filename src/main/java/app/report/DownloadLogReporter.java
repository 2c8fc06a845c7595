/*
 * A ScheduleMachine with one handler, whose mode is fixed by the constructor used. In mode 0,
 * start and stop messages insert and update rows in the download_log table. A delayed report
 * message reads every row, skips or deletes some of them, uploads the rest to the upgrade service,
 * and then deletes or flags the uploaded rows. A finished download also triggers a CDN-switch
 * report and pulls the next upload forward to 3 seconds. In mode 1, each handled message reads
 * once from the source into a buffer, passes the bytes to the endpoint and posts the next message,
 * until end of stream stops the endpoint's channel.
 */
package app.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.framework.TextFormat;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadLog;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState;

import app.channel.ChannelContext;

import app.context.DraroNexContext;


import app.stream.StreamSource;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.ArrayList;
import java.util.Calendar;

import backup.DiagnosticReportDao;

import storage.DatabaseHelper;

import app.vin.VehicleDbHandlerContext;

import diag.log.DiagLog;

/**
 * Runs in one of two modes: mode 0 records download logs and reports them to the cloud,
 * mode 1 reads bytes from a stream source and hands them to a stream endpoint.
 */
public final class DownloadLogReporter extends ScheduleMachine {
    /**
     * Handled only in mode 0. scheduleSync keeps at most one of these pending at a time.
     */
    private static final int WHAT_EXEC_REPORT = 10000;
    private static final int WHAT_RECORD_START = 10001;
    private static final int WHAT_RECORD_STOP = 10002;

    /**
     * Set by the constructor and checked first in onStart, onStop and handleMessage.
     */
    public final int mode;

    /**
     * The last CDN host accepted by the cloud. It stays empty until the first finished download
     * supplies a domain.
     */
    public String fromHost = "";
    public DraroNexContext owner;
    public DiagnosticReportDao cache;

    /**
     * Mode 1 read buffer. It is allocated on demand and released once drained, at end of stream,
     * or on stop.
     */
    public ByteBuf buffer;
    public VehicleDbHandlerContext endpoint;
    public StreamSource source;

    /**
     * Mode 0 sets only owner and cache. endpoint, source and buffer stay null, so the mode 1
     * branch must never run on this instance.
     */
    public DownloadLogReporter(DraroNexContext owner) {
        this.mode = 0;
        this.owner = owner;
        this.cache = new DiagnosticReportDao(AppContext.getContext());
    }

    /**
     * Mode 1 leaves owner and cache null, so none of the mode 0 database or upload paths can run
     * here.
     */
    public DownloadLogReporter(VehicleDbHandlerContext endpoint, StreamSource source) {
        super("RPCChnReader$1");
        this.mode = 1;
        this.endpoint = endpoint;
        this.source = source;
        this.buffer = null;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Mode 0 makes its first upload attempt 40 seconds after start, while mode 1 starts
        // reading at once.
        if (mode == 0) {
            scheduleSync(40);
        } else {
            sendTick();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        if (mode == 1) {
            try {
                if (buffer != null) {
                    // Releasing refCnt() references at once drops every reference still held.
                    buffer.release(buffer.refCnt());
                    buffer = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The delay is in seconds, so 3 becomes 3000 ms. A request made while one is already pending
     * is dropped, even if it asks for a shorter delay: with a 60-second sync pending,
     * scheduleSync(3) has no effect.
     */
    public final void scheduleSync(long delaySeconds) {
        ensureStarted();
        Handler handler = getScheduleHandlerIfAvailable();
        // Even after ensureStarted the handler may not be available, and then no sync is
        // scheduled.
        if (handler == null) {
            return;
        }
        if (handler.hasMessages(WHAT_EXEC_REPORT)) {
            return;
        }
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_EXEC_REPORT), delaySeconds * 1000);
    }

    public final void ensureStarted() {
        if (!isRunning()) {
            start();
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        // In mode 1 msg.what is never read, so any message posted to this machine triggers one
        // read step.
        if (mode != 0) {
            //Read the next chunk from the source and pass it to the endpoint.
            if (buffer == null) {
                // The buffer comes from the endpoint's context used as a ByteBufAllocator, with an
                // initial capacity of 8192 bytes.
                buffer = ((ByteBufAllocator) endpoint.context).buffer(8192);
            }
            // A positive count means new bytes, zero means none this time, and a negative count
            // means end of stream.
            int read = source.read(buffer);
            if (read > 0) {
                endpoint.dispatch(buffer);
                // The endpoint may leave bytes unread. These stay in the buffer for the next tick,
                // and only a fully drained buffer is released.
                if (!buffer.isReadable()) {
                    buffer.release(buffer.refCnt());
                    buffer = null;
                }
                // Checking isRunning before posting the next tick lets a stop end the loop.
                if (!isRunning()) {
                    return;
                }
            } else {
                // After a read of zero the buffer is kept only while it still holds unread bytes.
                // At end of stream it is always released.
                if (buffer != null && (read < 0 || !buffer.isReadable())) {
                    buffer.release(buffer.refCnt());
                    buffer = null;
                }
                if (read < 0) {
                    //End of stream, stop the channel.
                    if (((ChannelContext) endpoint.handler).isRunning()) {
                        ((ChannelContext) endpoint.handler).stop();
                    }
                    return;
                }
                if (!isRunning()) {
                    return;
                }
            }
            // Each step posts the next one, which keeps the read loop going without a blocking
            // thread.
            sendTick();
            return;
        }

        switch (msg.what) {
            // A new download gets a full row. If it has already finished, a CDN report is
            // attempted and the upload moves to 3 seconds unless a sync is already pending.
            case WHAT_RECORD_START: {
                DownloadLog prevLogStart = (DownloadLog) msg.obj;
                SQLiteDatabase db = ((DatabaseHelper) cache.store).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("Guid", prevLogStart.Guid);
                values.put("ResType", prevLogStart.ResType);
                values.put("ResCode", prevLogStart.ResCode);
                values.put("OSVersion", prevLogStart.OSVersion);
                values.put("AppVersion", prevLogStart.AppVersion);
                values.put("DownloadUrl", prevLogStart.DownloadUrl);
                values.put("DownloadSize", prevLogStart.DownloadSize);
                values.put("DownloadIndex", prevLogStart.DownloadIndex);
                values.put("FileSize", prevLogStart.FileSize);
                values.put("Result", prevLogStart.Result);
                values.put("ResultCode", prevLogStart.ResultCode);
                values.put("ResultMsg", prevLogStart.ResultMsg);
                values.put("DownloadBegin", prevLogStart.DownloadBegin);
                values.put("DownloadEnd", prevLogStart.DownloadEnd);
                values.put("DownloadSpeed", prevLogStart.DownloadSpeed);
                values.put("FilePath", prevLogStart.FilePath);
                values.put("SyncState", prevLogStart.SyncState);
                db.insert("download_log", null, values);
                if(prevLogStart.DownloadState == DownloadState.DOWN_STATE_FINISH) {
                    reportCdnSwitch(prevLogStart);
                    scheduleSync(3);
                }
                break;
            }
            // Only the progress and result columns are rewritten, for the row matching the log's
            // Guid.
            case WHAT_RECORD_STOP: {
                DownloadLog prevLogStop = (DownloadLog) msg.obj;
                SQLiteDatabase db = ((DatabaseHelper) cache.store).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("DownloadSize", prevLogStop.DownloadSize);
                values.put("DownloadIndex", prevLogStop.DownloadIndex);
                values.put("FileSize", prevLogStop.FileSize);
                values.put("Result", prevLogStop.Result);
                values.put("ResultCode", prevLogStop.ResultCode);
                values.put("ResultMsg", prevLogStop.ResultMsg);
                values.put("DownloadEnd", prevLogStop.DownloadEnd);
                values.put("DownloadSpeed", prevLogStop.DownloadSpeed);
                values.put("FilePath", prevLogStop.FilePath);
                values.put("SyncState", prevLogStop.SyncState);
                db.update("download_log", values, "Guid = ?",
                        new String[]{String.valueOf(prevLogStop.Guid)});
                if(prevLogStop.DownloadState == DownloadState.DOWN_STATE_FINISH) {
                    reportCdnSwitch(prevLogStop);
                    scheduleSync(3);
                }
                break;
            }
            case WHAT_EXEC_REPORT: {
                // With no authorization or no session ticket, the upload retries in 60 seconds.
                // The warning is logged only when the ticket is empty.
                String ticket = owner.loginManager.getSessionID();
                if (!owner.isAuthorized() || TextUtils.isEmpty(ticket)) {
                    if (TextUtils.isEmpty(ticket)) {
                        DiagLog.warningAlways("%s session is disable, need login...", "DownloadLog");
                    }
                    scheduleSync(60);
                    return;
                }
                ReportDownloadLogsParameter param = new ReportDownloadLogsParameter();
                param.Ticket = ticket;
                param.CultureInfo = owner.getUserProfile().getCulture();

                SQLiteDatabase db = ((DatabaseHelper) cache.store).getWritableDatabase();
                // Every row is read, whatever its sync state, and the cursor is closed before any
                // row is deleted below.
                Cursor c = db.query("download_log", null, null, null, null, null, null);
                ArrayList<DownloadLog> logs = new ArrayList<>();

                while (c != null && c.moveToNext()) {
                    DownloadLog log = new DownloadLog();
                    log.Guid = c.getString(c.getColumnIndex("Guid"));
                    log.ResType = c.getInt(c.getColumnIndex("ResType"));
                    log.ResCode = c.getString(c.getColumnIndex("ResCode"));
                    log.OSVersion = c.getString(c.getColumnIndex("OSVersion"));
                    log.AppVersion = c.getString(c.getColumnIndex("AppVersion"));
                    log.DownloadUrl = c.getString(c.getColumnIndex("DownloadUrl"));
                    log.FileSize = c.getLong(c.getColumnIndex("FileSize"));
                    log.FilePath = c.getString(c.getColumnIndex("FilePath"));
                    log.Result = c.getInt(c.getColumnIndex("Result"));
                    log.ResultCode = c.getInt(c.getColumnIndex("ResultCode"));
                    log.ResultMsg = c.getString(c.getColumnIndex("ResultMsg"));
                    log.DownloadBegin = c.getLong(c.getColumnIndex("DownloadBegin"));
                    log.DownloadEnd = c.getLong(c.getColumnIndex("DownloadEnd"));
                    log.DownloadSpeed = c.getLong(c.getColumnIndex("DownloadSpeed"));
                    log.DownloadSize = c.getLong(c.getColumnIndex("DownloadSize"));
                    log.DownloadIndex = c.getLong(c.getColumnIndex("DownloadIndex"));
                    log.SyncState = c.getInt(c.getColumnIndex("SyncState"));
                    logs.add(log);
                }
                c.close();

                for (DownloadLog aLog : logs) {

                    // A non-zero SyncState marks a row as already uploaded, set below when
                    // deleting it failed. Such rows are deleted now instead of being sent again.
                    if (aLog.SyncState != 0) {
                        cache.deleteDownloadLog(aLog.Guid);
                        continue;
                    }

                    // A Result of -1 is held back if the download began on the current calendar
                    // day, matched by year, month and day. Otherwise it is sent as 1. For example,
                    // a begin time yesterday at 23:50 checked today at 00:10 is sent with Result
                    // 1.
                    if (aLog.Result == -1) {
                        long downloadBegin = aLog.DownloadBegin;

                        Calendar calDate = Calendar.getInstance();
                        calDate.setTimeInMillis(downloadBegin);
                        //get year/month/day in download time
                        int downloadYear = calDate.get(Calendar.YEAR);
                        int downLoadMonth = calDate.get(Calendar.MONTH);
                        int downloadDay = calDate.get(Calendar.DAY_OF_MONTH);

                        //get current system datetime
                        Calendar calCurrentDate = Calendar.getInstance();
                        int currentYear = calCurrentDate.get(Calendar.YEAR);
                        int currentMonth = calCurrentDate.get(Calendar.MONTH);
                        int currentDay = calCurrentDate.get(Calendar.DAY_OF_MONTH);

                        boolean isSameMonth = downloadYear == currentYear && downLoadMonth == currentMonth && downloadDay == currentDay;

                        if (isSameMonth) {
                            //skip report while the download began today
                            continue;
                        } else {
                            aLog.Result = 1;
                        }
                    }


                    // Each row that reaches this point is handed to the request through parse. The
                    // emptiness check below reads the request's download logs.
                    param.parse(aLog);
                }

                //Download logs is null or empty
                if (ArrayUtil.isNullOrEmpty(param.getDownloadLogs())) {
                    DiagLog.infoAlways("%s report download logs, no logs...", "DownloadLog");
                    // This return, like the failure returns below, schedules no further sync.
                    // Unsent rows stay in the table until something calls scheduleSync again.
                    return;
                }

                StateResult result = CloudServices.getInstance().getUpgradeSvc().reportDownloadLogs(param);
                if (result == null) {
                    DiagLog.errorAlways("%s report download logs error, result is null...", "DownloadLog");
                    return;
                }
                if (!result.isSuccess()) {
                    DiagLog.errorAlways("%s report download logs error...%d", "DownloadLog", result.code);
                    return;
                }

                DiagLog.infoAlways("%s report download logs success...", "DownloadLog");
                //DELETE uploaded logs with 'guid'.
                for (DownloadLog aLog : param.getDownloadLogs()) {
                    // If deleting by Guid removes no row, that row gets SyncState 1 so the next
                    // pass deletes it rather than uploading it again.
                    if (cache.deleteDownloadLog(aLog.Guid) <= 0) {
                        //UPDATE synced flag with 'guid'.
                        SQLiteDatabase syncDb = ((DatabaseHelper) cache.store).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("SyncState", 1L);
                        syncDb.update("download_log", values, "Guid = ?", new String[]{aLog.Guid});
                    }
                }
                break;
            }
        }
    }

    public final void sendTick() {
        try {
            Handler handler = getScheduleHandler();
            // mode 1 ignores the message code, so any value works here. Any exception is
            // swallowed, and the read loop then simply stops.
            handler.sendEmptyMessage(1987);
        } catch (Exception ex) {
        }
    }

    public final void reportCdnSwitch(DownloadLog log) {
        // Only the domain of the download URL is compared between downloads.
        String toHost = TextFormat.extractDomain(log.DownloadUrl);
        // With either host missing nothing is reported. The first domain seen only seeds fromHost.
        if (TextUtils.isEmpty(fromHost) || TextUtils.isEmpty(toHost)) {
            DiagLog.infoAlways("%s report switch CDN action skips. (Domain empty)", "DownloadLog");

            //init fromHost.
            if (TextUtils.isEmpty(fromHost)) {
                fromHost = toHost;
            }
            return;
        }
        // A report is sent only when the host changed, Result is 1 and isPost is set. For example,
        // fromHost A and a successful post download from B report a switch from A to B.
        if (TextUtils.equals(toHost, fromHost)
                || (log.Result != 1)
                || !log.isPost) {
            DiagLog.infoAlways("%s report switch CDN action skips. (No Need)", "DownloadLog");
            return;
        }
        DiagLog.infoAlways("%s report switch CDN action start.", "DownloadLog");
        ReportSwitchCDNActionParameter param = new ReportSwitchCDNActionParameter();
        param.From = fromHost;
        param.To = toHost;
        param.Remark = "";

        StateResult result = CloudServices.getInstance().getUpgradeSvc().reportSwitchCDNAction(param);
        if (result == null) {
            DiagLog.errorAlways("%s report switch CDN action error. (Result empty)", "DownloadLog");
        } else if (!result.isSuccess()) {
            DiagLog.errorAlways("%s report switch CDN action error. (Code: %d)", "DownloadLog", result.code);
        } else {
            // fromHost moves forward only on success, so after a failed report the next qualifying
            // download reports from the same old host.
            fromHost = toHost;
            DiagLog.infoAlways("%s report switch CDN action success.", "DownloadLog");
        }
    }

}
