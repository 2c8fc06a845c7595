/*
 * Holds the state of one diagnostic session as public fields, along with the operations that send
 * messages to the VM client and keep the session's report and trace log up to date. Processors
 * write a reply frame into buffer, copy its bytes into davmParameter and call sendMessage.
 * sendMessage forwards the parameter through davmClient and rewinds the buffer for the next frame.
 * prepareTraceFile builds and caches the log path, registers it with the backup service and the
 * report recorder, and asks the VM to start logging. markBackupReady later stops the recorder and
 * sets BackupState to 0 on that trace's backup row. sendMessage and sendSystemCommand need
 * initialized set first, and onPackageStarted creates the buffer and parameter they use.
 */
package com.draronex.appcore.diagnosis;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import backup.DiagnosticReportDao;
import backup.BackupHandler;
import backup.BackupService;

import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.backup.diagnosis.log.DiagLogBackups;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.DiagnosticMessage;
import com.draronex.appcore.diagnosis.message.ExternalStopReason;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.appcore.diagnosis.message.VinDetailVehicleInformation;
import com.draronex.appcore.report.ReportDao;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.FormatUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.AdasProfileStore;
import com.draronex.settings.ProfileManager;
import com.draronex.settings.model.UIPackage;
import com.draronex.settings.model.UserProfile;


import app.context.DiagnosticRunner;
import app.context.DraroNexContext;

import app.datastream.DataStreamCsvExporter;
import app.datastream.DataStreamRecorder;

import app.dummy.DavmDummyServiceClient;

import app.archive.FileUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.EventExecutorGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import diag.log.DiagLog;
import diag.log.AdasStatusTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.packagecache.LocalPackageCache;

import app.report.DiagnosticReportRecorder;

import app.vci.Kc501UsbDevice;


import csv.CsvRecorder;

/**
 * Processors read and write these public fields directly, so each field is shared by every
 * processor that holds this context.
 */
public final class DiagnosisContext {
    public CDSMessage cdsMessage;
    public VersionMessage versionMessage;
    public Kc501UsbDevice ioRequest;
    public VCIDevice vciDevice;
    public DiagnosisStateListener stateListener;
    public VinDetailVehicleInformation vinInfo;
    public ExternalStopReason stopReason;
    public long startTime;
    /**
     * Must be true before sendMessage or sendSystemCommand is called; while it is false, both
     * throw a NullPointerException.
     */
    public boolean initialized;
    public String diagnosticName;
    public String vin;
    public String vehicleModel;
    public String vehicleYear;
    public String vehicleInfoJson;
    /**
     * Key that getVehicleName looks up in the package text; an empty value or the literal string
     * "null" means the whole text is used as the name.
     */
    public String vehicleTarget;
    public int messageCode;
    public boolean finished;
    public Context context;
    public int coreProcessor;
    /**
     * Staging buffer for reply frames, created by onPackageStarted with 1024 bytes of initial
     * capacity; sendMessage rewinds it after each send so frames do not pile up.
     */
    public ByteBuf buffer;
    public DiagnosticRunner runner;
    public DiagnosticMessage diagnosticMessage;
    /**
     * One parameter object reused for every reply; sendMessage stamps the package's application id
     * on it and clears its message time before each send.
     */
    public DAVMParameter davmParameter;
    public ReportDao reportService;
    public ProfileManager settings;
    public DraroNexContext session;
    public DiagnosticPackageManager packageProvider;
    public DiagnosticPackageInfo packageInfo;
    public EventExecutorGroup executorGroup;
    public DataStreamRecorder recorder;
    public LocalPackageCache packageCache;
    public DataStreamCsvExporter exporter;
    public DiagnosticListener listener;
    public String diagnosisPath;
    public String languageCode;
    public DavmDummyServiceClient davmClient;
    /**
     * Cached by prepareTraceFile; once it is non-empty, later calls return it unchanged instead of
     * building a new time-stamped name.
     */
    public String traceFilePath;
    /**
     * Set to a random UUID by prepareTraceFile only for the LXH_VINSCAN package and only while
     * empty; it is stored in the backup entry together with the path.
     */
    public String traceGuid;
    public String reportId;
    public DTCMessage dtcMessage;
    public boolean enabled = true;
    /**
     * Starts true; while it is true, notifyMessageArrived drops messages instead of handing them
     * to listener.
     */
    public AtomicBoolean ready = new AtomicBoolean(true);
    public ConcurrentHashMap cache = new ConcurrentHashMap<>();
    /**
     * Written through setBusy, not through the busy field; onPackageStarted sets it to true.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    public String appName;
    public String vehicleNameKey;
    public String vehicleSeries;
    public int sessionState;
    public String extraInfo;
    public long timeoutMillis;
    public String tag;
    public boolean busy;
    public boolean disconnected;
    public boolean quickExitEnabled;
    public boolean canDataStreamRecord;
    public Object logger;
    public Object dispatcher;
    public DiagnosticRunner dataStore;
    public BaseProcessor currentTask;
    public CsvRecorder csvRecorder;
    public int scanDataSyncMode;
    public String freezeFrameData;
    public String tpmsRunParam;

    /**
     * Finds the display name stored for vehicleTarget in package text of the form [key]=name,
     * where a value runs to the next '[' or to the end. For example, text "[A]=Alpha[B]=Beta" with
     * target "B" yields "Beta", and with target "A" yields "Alpha".
     */
    public final String getVehicleName() {
        String string = this.packageInfo.getText();
        String target = this.vehicleTarget;
        // With no usable target, or when neither pattern matches, the full package text is
        // returned and logged.
        if (!TextUtils.isEmpty(target) && !target.equals("null")) {
            Matcher matcher = Pattern.compile("\\[" + Pattern.quote(target) + "\\]=(.*?)(\\[|$)").matcher(string);
            if (matcher.find()) {
                // The lazy .*? stops at the first following '[', so only this entry's value is
                // taken.
                string = matcher.group(1);
            } else {
                // When the plain key is absent, a second pattern built from target and "EV" is
                // tried.
                Matcher matcher2 = Pattern.compile("\\[" + Pattern.quote(androidx.activity.b_2.m(target, "EV")) + "\\]=(.*?)(\\[|$)")
                        .matcher(string);
                if (matcher2.find()) {
                    string = matcher2.group(1);
                }
            }
        }
        DiagLog.info(androidx.activity.b_2.m("vehicle name: ", string));
        return string;
    }

    /**
     * Forwards davmParameter through the client's "draronex.davm.send" service, then rewinds
     * buffer so the next reply frame starts from the beginning.
     */
    public final void sendMessage() {
        if (!this.initialized) {
            // Calling this before initialized is set throws a NullPointerException.
            throw null;
        }
        DavmDummyServiceClient client = this.davmClient;
        DAVMParameter parameter = this.davmParameter;
        // A missing client fails here, before anything is sent.
        Objects.requireNonNull(client);
        if (parameter != null) {
            DiagnosticPackageInfo clientPackage = client.packageInfo;
            // Nothing is sent when the parameter or the client's package is missing, but the
            // buffer is still rewound below.
            if (clientPackage != null) {
                parameter.setAppId(clientPackage.getApplicationId());
                parameter.setMessageTime(null);
                client.invokeService("draronex.davm.send", parameter, "");
            }
        }
        ByteBuf buf = this.buffer;
        if (buf != null) {
            // Both indices return to their marks, which are 0 unless marked elsewhere; without
            // this, the next frame would be appended after this one and getBytes would return
            // both.
            buf.resetWriterIndex();
            this.buffer.resetReaderIndex();
        }
    }

    /**
     * Starts the diagnostic report with shop and device details if it is not already recording,
     * then updates its diagnostic target with the package id, version and a display name on every
     * call.
     */
    public final void updateRepairShopInfo() {
        String userName = "";
        if (this.session.loginManager.isLoggedIn()) {
            userName = this.session.loginManager.loginResult.Result.AccountName;
        }
        String company = "";
        String serialNo;
        // Without a user profile, the device serial number is used and the company stays empty.
        if (this.settings.getUserProfile() == null) {
            serialNo = DeviceInfo.getSerialNo(this.context);
        } else {
            serialNo = this.settings.getUserProfile().getSerialNo();
            company = this.settings.getUserProfile().getCompany();
        }
        String versionName = this.session.settings.state.getAppVersionName();
        if (TextUtils.isEmpty(versionName)) {
            UIPackage uiPackage = AdasProfileStore.getUiPackage(this.context);
            if (uiPackage != null) {
                versionName = uiPackage.getVersionName();
            }
        }
        // The UI version falls back from the session's app version name to the UI package version,
        // and finally to "/", so it is never empty.
        if (TextUtils.isEmpty(versionName)) {
            versionName = "/";
        }
        DiagnosticReportRecorder report = this.reportService.diagnosticReport;
        String systemVersion = this.session.settings.state.appVersion;
        String model = DeviceInfo.getModel(this.context);
        // The recording check and start run under the report's lock, so a report that is already
        // recording is not restarted and keeps its first shop details.
        synchronized (report) {
            AtomicBoolean finished = report.recording;
            if (!(finished != null && finished.get())) {
                RepairShopInfo info = new RepairShopInfo();
                info.OrgId = "";
                info.SerialNo = serialNo;
                info.UserName = userName;
                info.Workstation = company;
                report.start(info);
                DiagnosticReportRecorder writer = report;
                // Java monitors are reentrant, so locking the report again inside its own block
                // cannot deadlock.
                synchronized (writer) {
                    writer.appVersion = systemVersion;
                }
                DiagnosticReportRecorder writer2 = report;
                synchronized (writer2) {
                    writer2.uiVersion = versionName;
                }
                DiagnosticReportRecorder writer3 = report;
                synchronized (writer3) {
                    writer3.model = model;
                }
            }
        }
        // For packages listed in LocalPackageCache.tpmsPackageIds, a name stored in
        // vehicleInfoJson replaces the package text.
        boolean namedVehicleApp = ArrayUtil.containsIgnoreCase(LocalPackageCache.tpmsPackageIds, this.packageInfo.getApplicationId());
        String text = this.packageInfo.getText();
        if (namedVehicleApp && !TextUtils.isEmpty(this.vehicleInfoJson)) {
            try {
                // Reads the fourth array element as a JSON object string; for example, an element
                // {"name":"X"} at index 3 gives X.
                String item = new JSONArray(this.vehicleInfoJson).getString(3);
                JSONObject object = new JSONObject(item);
                if (object.has("name")) {
                    text = object.getString("name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.reportService.diagnosticReport.updateDiagnosticTarget(this.packageInfo.getApplicationId(), this.packageInfo.getVersionName(), text);
    }

    /**
     * Builds the trace log path once per context as storage
     * root/Diagnosis/traces/appId-version/yyMMddHHmmss.log, registers it, and returns it.
     */
    public final String prepareTraceFile() {
        if (!TextUtils.isEmpty(this.traceFilePath)) {
            return this.traceFilePath;
        }
        String folder = FormatUtils.string("%s-%s", this.packageInfo.getApplicationId(), this.packageInfo.getVersionName());
        Context appContext = AppContext.getContext();
        StringBuilder builder = new StringBuilder();
        String path;
        // When AdasStatusTask.isBeforeAndroidM() is true, the external storage root is used;
        // otherwise the app's external files directory is used.
        if (AdasStatusTask.isBeforeAndroidM()) {
            path = Environment.getExternalStorageDirectory().getPath();
        } else {
            path = appContext.getExternalFilesDir(null).getAbsolutePath();
        }
        this.traceFilePath = builder.append((path.endsWith("/") ? androidx.activity.b_2.t(path)
                : androidx.activity.b_2.w(path, "/")).append("Diagnosis").append("/").append("traces").toString())
                .append("/").append(folder).append("/")
                .append(new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".log").toString();
        DiagLog.debugFormat("TraceFile:%s", this.traceFilePath);
        // The non-short-circuit & evaluates both sides, but a GUID is still made only for
        // LXH_VINSCAN when none exists yet.
        if (TextUtils.equals(this.packageInfo.getApplicationId(), "LXH_VINSCAN") & TextUtils.isEmpty(this.traceGuid)) {
            this.traceGuid = UUID.randomUUID().toString();
        }
        DiagLog.debugFormat("TraceGuid: %s", this.traceGuid);
        String tracePath = this.traceFilePath;
        String guid = this.traceGuid;
        // The backup entry is built from the full path, before tracePath is shortened for the log
        // lines below.
        BackupsEntry entry = new DiagLogBackups(tracePath, guid, "DIAG_LOG").convert2BackupData();
        // Log the path relative to the traces folder
        if (!TextUtils.isEmpty(tracePath) && tracePath.indexOf("traces") > 0) {
            // Skips "traces" plus the following slash (6 + 1 characters); for example,
            // /x/Diagnosis/traces/P-1/a.log becomes P-1/a.log.
            tracePath = tracePath.substring(tracePath.indexOf("traces") + 6 + 1);
        }
        DraroNexContext draronexContext = DraroNexContext.instance;
        BackupService backupService;
        // A missing context, a missing backup service or a failed save only logs an error, and the
        // method carries on.
        if (draronexContext != null && (backupService = draronexContext.userDataManager) != null && backupService.saveEntry(entry)) {
            DiagLog.infoFormat("%s save success => %s", "BKP DIAG log", tracePath);
        } else {
            DiagLog.errorFormat("%s save fail => %s", "BKP DIAG log", tracePath);
        }
        DiagnosticReportRecorder report = this.reportService.diagnosticReport;
        String currentPath = this.traceFilePath;
        // The path is recorded in the report service and on the recorder's traceFile, which
        // markBackupReady later reads.
        this.reportService.setTraceFile(currentPath);
        synchronized (report) {
            DiagnosticReportRecorder writer = report;
            synchronized (writer) {
                writer.traceFile = currentPath;
            }
        }
        // Creates the folder that will hold the new log file; no folder is created when there is
        // no slash after position 0.
        if (!TextUtils.isEmpty(this.traceFilePath) && this.traceFilePath.lastIndexOf("/") > 0) {
            String fullPath = this.traceFilePath;
            FileUtils.createDir(fullPath.substring(0, fullPath.lastIndexOf("/")));
        }
        // Every package except LXH_VINSCAN asks the VM to start low-link data logging to the
        // recorded path; this also requires initialized.
        if (!TextUtils.equals(this.packageInfo.getApplicationId(), "LXH_VINSCAN")) {
            sendSystemCommand("START_LOW_LINK_DATA_LOG", (String) this.reportService.diagnosticReport.traceFile);
        }
        return this.traceFilePath;
    }

    /**
     * Stops the report recorder, then sets BackupState to 0 on the backup_data row whose Guid
     * matches the trace path. When startBackup is true, it also sends message 4097 to the backup
     * handler if the service is running and not busy.
     */
    public final void markBackupReady(boolean startBackup) {
        DiagnosticReportRecorder report = this.reportService.diagnosticReport;
        synchronized (report) {
            Object writer = report;
            if ((DiagnosticReportRecorder) writer != null) {
                ((DiagnosticReportRecorder) writer).stop();
            }
        }
        String str = (String) this.reportService.diagnosticReport.traceFile;
        // With no trace path recorded, for example when prepareTraceFile was never called, nothing
        // is marked.
        if (TextUtils.isEmpty(str)) {
            DiagLog.errorFormat("%s mark ready fail. (Parameter is empty)", "BKP DIAG log");
        } else {
            DraroNexContext draronexContext = DraroNexContext.instance;
            if (draronexContext != null) {
                BackupService backupService = draronexContext.userDataManager;
                if (backupService != null) {
                    BackupHandler handler = backupService.handler;
                    boolean marked;
                    if (handler != null) {
                        handler.prepareDatabase();
                        DiagnosticReportDao dao = handler.database;
                        if (dao != null) {
                            int update;
                            if (!TextUtils.isEmpty(str)) {
                                // The Guid matched is FileUtils.getMD5FromString of the path text.
                                String md5FromString = FileUtils.getMD5FromString(str);
                                try {
                                    String where = String.format(Locale.ENGLISH, "%s = ?", "Guid");
                                    String[] whereArgs = {md5FromString};
                                    ContentValues values = new ContentValues();
                                    values.put("BackupState", Integer.valueOf(0));
                                    // update returns the number of rows changed, so 0 rows still
                                    // counts as marked; only an exception gives -1.
                                    update = dao.getDatabase().update("backup_data", values, where, whereArgs);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    update = -1;
                                }
                            } else {
                                update = -1;
                            }
                            marked = update != -1;
                        } else {
                            marked = false;
                        }
                    } else {
                        marked = false;
                    }
                    if (marked) {
                        DiagLog.verbose("%s mark ready success.", "BKP DIAG log");
                        if (startBackup) {
                            BackupService service = DraroNexContext.instance.userDataManager;
                            // If the service is not running or is already busy, the mark stays but
                            // no backup run is triggered.
                            if (!service.isRunning()) {
                                DiagLog.errorFormat("%s db data fail, it is not running.", "BKP");
                                return;
                            }
                            AtomicBoolean busy = service.busy;
                            if (busy != null && busy.get()) {
                                DiagLog.verbose("%s db data fail, it is busy now.", "BKP");
                                return;
                            }
                            // busy is set before the message is sent, so a later call that finds
                            // it true returns early.
                            service.busy.set(true);
                            service.handler.sendEmptyMessage(4097);
                        }
                        return;
                    }
                }
            }
            // Reached when the context, service, handler or database is missing, or when the
            // update failed.
            DiagLog.errorFormat("%s mark ready fail.", "BKP DIAG log");
        }
    }

    /**
     * Sends a named command with a text parameter through davmClient; throws a
     * NullPointerException while initialized is false.
     */
    public final void sendSystemCommand(String command, String parameter) {
        if (!this.initialized) {
            throw null;
        }
        this.davmClient.sendCommand(command, parameter);
    }

    public final ByteBuf getBuffer() {
        return this.buffer;
    }

    public final DAVMParameter getDavmParameter() {
        return this.davmParameter;
    }

    /**
     * Creates the message on first use and reuses it afterwards, so processors overwrite the body
     * and code of the same object.
     */
    public final DiagnosticMessage getDiagnosticMessage() {
        if (this.diagnosticMessage == null) {
            this.diagnosticMessage = new DiagnosticMessage();
        }
        return this.diagnosticMessage;
    }

    /**
     * Hands the shared diagnosticMessage to listener unless ready is true; with no listener, the
     * message is dropped.
     */
    public final void notifyMessageArrived() {
        if (this.ready.get()) {
            return;
        }
        DiagnosticListener messageListener = this.listener;
        if (messageListener != null) {
            messageListener.onDiagnosticMessageArrived(this.diagnosticMessage);
        }
    }

    /**
     * Sets running; the busy field is left untouched.
     */
    public final void setBusy(boolean b) {
        this.running.set(b);
    }

    /**
     * A package run starts (the dispatcher is started, and the VM reports the start): the frame
     * buffer and the send parameter the processors reply through are made for this run if they
     * are not there yet (resetEngine drops them), and the session counts as running.
     */
    public final void onPackageStarted() {
        if (this.buffer == null) {
            this.buffer = Unpooled.buffer(1024);
        }
        if (this.davmParameter == null) {
            this.davmParameter = new DAVMParameter();
            // 120 is the message type the VM takes frames from.
            this.davmParameter.setMessageType(120);
        }
        setBusy(true);
    }

    public final UserProfile getUserProfile() {
        return this.settings.getUserProfile();
    }

    /**
     * Name used for the data-stream record and export files: the running package's id.
     */
    public final String getProcessorName() {
        DiagnosticPackageInfo info = this.packageInfo;
        // Falls back to diagnosticName when no package is loaded.
        return info != null ? info.getApplicationId() : this.diagnosticName;
    }

    /**
     * While set, the live-data processor adds every page it shows to csvRecorder.
     */
    public final void setCanDataStreamRecord(boolean canRecord) {
        this.canDataStreamRecord = canRecord;
    }

    public final void setCdsMessage(CDSMessage message) {
        this.cdsMessage = message;
    }

    /**
     * Sends the key as decimal text; for example, 5 is sent as "5".
     */
    public final void unlockWithKey(int key) {
        sendSystemCommand("UNLOCK_WITH_SELECTED_KEY", String.valueOf(key));
    }

    /**
     * Joins the three values with "|"; for example, 1, 2, 3 is sent as "1|2|3".
     */
    public final void unlockByCds(int first, int second, int third) {
        sendSystemCommand("UNLOCK_USED_BY_CDS_ACT", String.valueOf(first) + "|" + String.valueOf(second) + "|" + String.valueOf(third));
    }
}
