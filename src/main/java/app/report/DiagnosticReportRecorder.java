/*
 * Tracks one diagnostic session for a ReportStore owner. start clears the per-session package and
 * vehicle-system fields, reuses or creates a ReportTempData to hold the repair shop info, sets the
 * recording flag and stamps the start time, and stop undoes this. While a session runs,
 * updateDiagnosticTarget fills in the package identity. buildModel turns a caller-supplied
 * ReportTempData into a DiagnosticReportModel from the session fields, the elapsed time and the
 * session's repair shop info. If the session's package id is "LXH_VINSCAN", stop first writes a
 * VIN-scan record through submitVinScan; start, stop and updateDiagnosticTarget are synchronized,
 * buildModel and submitVinScan are not.
 */
package app.report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.backup.diagnosis.report.DiagReportBackups;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.draronex.diagnostic.framework.ArrayUtil;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.archive.ArchiveUtils;

import diag.log.DiagLog;

import reportstore.ReportStore;

import sequential.BackupPaths;

public final class DiagnosticReportRecorder {
    /**
     * start and stop check this flag first, so a second start or stop without the other in between
     * does nothing.
     */
    public AtomicBoolean recording = new AtomicBoolean(false);

    public ReportStore owner;

    public String traceFile;
    public String packageId;
    public String packageName;
    public String packageVersion;
    public String appVersion;
    public String uiVersion;
    public String model;
    public Long vehSysId;
    public String diagPath;
    public long   startTime;
    /**
     * Session scratch data, reused across sessions. It is freed but never set back to null, so
     * buildModel needs start to have run at least once, or reading the repair shop info from it
     * throws a NullPointerException.
     */
    public ReportTempData tempData;

    public DiagnosticReportRecorder(ReportStore owner) {
        this.owner = owner;
    }


    public final synchronized void start(RepairShopInfo repairShopInfo) {
        if (recording.get()) {
            return;
        }

        // Freeing before reuse keeps a previous session's data out of the new one. traceFile,
        // appVersion, uiVersion and model are not reset and carry over between sessions.
        if (tempData != null) {
            tempData.free();
        }
        this.packageId = null;
        this.packageName = null;
        this.packageVersion = null;
        this.vehSysId = null;
        this.diagPath = null;

        if (tempData == null) {
            tempData = new ReportTempData();
        }
        tempData.setRepairShopInfo(repairShopInfo);

        recording.set(true);
        // submitVinScan and buildModel both measure the report duration from this stamp.
        startTime = System.currentTimeMillis();
    }

    public final synchronized void stop() {
        if (!recording.get()) {
            return;
        }

        recording.set(false);

        // submitVinScan reads packageId, startTime and tempData, so it has to run before the lines
        // below clear or free them.
        if (TextUtils.equals("LXH_VINSCAN", this.packageId)) {
            submitVinScan();
        }

        startTime = 0;
        if (tempData != null) {
            tempData.free();
        }
        this.packageId = null;
        this.packageName = null;
        this.packageVersion = null;
        this.vehSysId = null;
        this.diagPath = null;
    }

    /**
     * The package the session diagnoses; name is what the report shows for it.
     */
    public final synchronized void updateDiagnosticTarget(String packageId, String packageVersion, String packageName) {
        this.packageId = packageId;
        this.packageVersion = packageVersion;
        this.packageName = packageName;
    }

    public final void submitVinScan() {
        // Without a VIN no VIN-scan record is written.
        if (tempData == null || TextUtils.isEmpty(tempData.getVehicleVin())) {
            return;
        }

        ReportDetailRecord drVinScan = new ReportDetailRecord();

        drVinScan.master = new DiagnosticReportModel();
        drVinScan.master.reportGuid = UUID.randomUUID().toString();
        drVinScan.master.category = "VINSCAN";
        drVinScan.master.state = "NORMAL";
        drVinScan.master.synced = false;
        // The record has no body and carries only the metadata set below.
        drVinScan.master.content = null;

        // The elapsed milliseconds are cast to int before clamping, so a value that wraps negative
        // is stored as 0. For example, 90,500 ms elapsed gives 90500.
        drVinScan.master.duration = Math.max((int) (System.currentTimeMillis() - startTime), 0);
        drVinScan.master.time = new Date();
        drVinScan.master.vehicleName = tempData.getVehicleName();
        drVinScan.master.vehicleVin = tempData.getVehicleVin();
        drVinScan.master.traceFile = traceFile;
        drVinScan.master.packageId = this.packageId;
        drVinScan.master.packageName = this.packageName;
        drVinScan.master.packageVersion = this.packageVersion;
        drVinScan.master.appVersion = appVersion;
        drVinScan.master.uiVersion = uiVersion;
        drVinScan.master.model = model;
        drVinScan.master.vehSysId = vehSysId;
        drVinScan.master.diagPath = diagPath;
        drVinScan.master.reportName = tempData.getReportName();

        // The record is wrapped in a DiagReportBackups task and handed to BackupPaths.execute.
        BackupPaths.execute(new DiagReportBackups(drVinScan), true);
    }

    public final DiagnosticReportModel buildModel(ReportTempData tempData) {

        //System fault reports drop their vehicle modules.
        if (tempData.isSystemFaultReport() && tempData.getVehicleModules() != null) {
            DiagLog.info("PT_VEH V2 report need clear vehicle modules...");
            tempData.getVehicleModules().clear();
        }

        //Calc diag time.
        long time = (System.currentTimeMillis() - startTime);

        // The session's repair shop info is copied onto the caller's data before it is serialized
        // below, so that info ends up in the stored content.
        tempData.setRepairShopInfo(this.tempData.getRepairShopInfo());

        DiagnosticReportModel model = new DiagnosticReportModel();
        String category;
        // Report type codes become category strings. For example, 11 gives "PRESCAN", 10 gives an
        // empty category, and an unlisted code such as 5 falls to "DIAGNOSE".
        switch (tempData.getReportType()) {
            case 11:
                category = "PRESCAN";
                break;
            case 12:
                category = "POSTSCAN";
                break;
            case 1:
                category = "DTC";
                break;
            case 3:
                category = "BATTERY";
                break;
            case 2:
                category = "TPMS";
                break;
            case 10:
                category = "";
                break;
            default:
                category = "DIAGNOSE";
                break;
        }
        model.category = category;
        model.reportGuid = UUID.randomUUID().toString();
        // The state is "NORMAL_SCAN" only when the report carries scan modules.
        model.state = ArrayUtil.isNullOrEmpty(tempData.getScanModules()) ? "NORMAL" : "NORMAL_SCAN";
        model.synced = false;
        // The whole report data is stored as gzip-compressed JSON. It includes the cleared module
        // list and the copied repair shop info because those steps run first.
        model.content = ArchiveUtils.compressForGzip(JSON.toJSONString(tempData));
        // The time is clamped at 0 while still a long, then cast to int.
        model.duration = (int) Math.max(time, 0);
        model.time = new Date();
        model.vehicleName = tempData.getVehicleName();
        model.vehicleModel = tempData.getVehicleModel();
        model.vehicleVin = tempData.getVehicleVin();
        model.vehicleNumber = tempData.getVehicleNumber();

        model.traceFile = this.traceFile;
        model.packageId = this.packageId;
        model.packageName = this.packageName;
        model.packageVersion = this.packageVersion;
        model.appVersion = appVersion;
        model.uiVersion = uiVersion;
        model.model = this.model;
        // The session's own vehicle-system id and diag path are used only when that id is
        // positive. For example, with vehSysId 0 or null, the model gets a null id and the diag
        // path from the report data.
        if (this.vehSysId != null && this.vehSysId > 0) {
            model.vehSysId = this.vehSysId;
            model.diagPath = this.diagPath;
        } else {
            model.vehSysId = null;
            model.diagPath = tempData.getDiagPath();
        }
        model.reportName = tempData.getReportName();
        return model;
    }

}
