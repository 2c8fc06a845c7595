/*
 * Wraps one diagnostic report record as a backup and flattens it into the parameter object sent to
 * the report service. Building with a report fills that parameter at once. Each vehicle field
 * comes from report.detail when it exists and from report.master otherwise. GUIDs, category, time
 * and package and app versions are always read from master. Private helpers turn module lists into
 * arrays and return empty arrays for null or empty input. The backup key is the master's report
 * GUID.
 */
package com.draronex.appcore.backup.diagnosis.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.dcloud.model.report.BatteryModuleInfo;
import com.draronex.dcloud.model.report.ScanModuleInfo;
import com.draronex.dcloud.model.report.VehicleDataStream;
import com.draronex.dcloud.model.report.VehicleEcuInfo;
import com.draronex.dcloud.model.report.VehicleFaultInfo;
import com.draronex.dcloud.model.report.VehicleFreezeItem;
import com.draronex.dcloud.model.report.VehicleModuleInfo;
import com.draronex.dcloud.parameter.ReportDiagnosticReportParameter;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.FormatUtils;

import app.context.DraroNexContext;

import java.util.List;

import backup.BackupRecord;

/**
 * 诊断报告备份
 */
public class DiagReportBackups extends BackupRecord {

    /**
     * 诊断报告
     */
    public ReportDetailRecord report;

    /**
     * 报告服务的参数
     */
    public ReportDiagnosticReportParameter parameter;

    /**
     * Leaves report and parameter null; analyzeReportDiagnosticReportParameter and getUniqueKey
     * both dereference report and report.master, so these must be set before either is called.
     */
    public DiagReportBackups() {
    }

    public DiagReportBackups(ReportDetailRecord report) {
        this.report = report;
        this.analyzeReportDiagnosticReportParameter();
    }

    /**
     * Replaces parameter with a new object on every call, so values from an earlier call are not
     * kept. report.master must be non-null in every case, while report.detail may be null.
     */
    public void analyzeReportDiagnosticReportParameter() {

        parameter = new ReportDiagnosticReportParameter();

        parameter.Version = 1;

        // CultureInfo is set only when both the context singleton and its user profile exist;
        // otherwise it keeps the new parameter's default.
        if (DraroNexContext.instance != null && DraroNexContext.instance.getUserProfile() != null) {
            parameter.CultureInfo = DraroNexContext.instance.getUserProfile().getCulture();
        }

        if (report.detail != null)
            parameter.VIN = report.detail.getVehicleVin();
        else
            parameter.VIN = report.master.vehicleVin;

        // The int cast truncates toward zero, e.g. a mileage of 1234.9 becomes 1234; without
        // detail or mileage the field is left unset.
        if (report.detail != null && report.detail.getMileage() != null)
            parameter.Mileage = (int) report.detail.getMileage().floatValue();

        // Unit codes 0 to 2 index this table: 0 gives "km", and 1 and 2 both give "mile". A
        // missing detail or any other code falls back to "km", e.g. unit 5 gives "km".
        String[] array = new String[]{"km", "mile", "mile"};
        if (report.detail != null && report.detail.getUnit() > -1 && report.detail.getUnit() < 3) {
            parameter.Unit = array[report.detail.getUnit()];
        } else {
            parameter.Unit = array[0];
        }

        if (report.detail != null)
            parameter.VehicleName = report.detail.getVehicleName();
        else
            parameter.VehicleName = report.master.vehicleName;

        // A null or empty name from either source is replaced by the master's package name.
        if (TextUtils.isEmpty(parameter.VehicleName))
            parameter.VehicleName = report.master.packageName;

        if (report.detail != null)
            parameter.VehicleModel = report.detail.getVehicleModel();
        else
            parameter.VehicleModel = report.master.vehicleModel;

        // The year has no master fallback, so it stays unset when detail is null.
        if (report.detail != null)
            parameter.VehicleYear = report.detail.getVehicleYear();

        if (report.detail != null)
            parameter.PlateNumber = report.detail.getVehicleNumber();
        else
            parameter.PlateNumber = report.master.vehicleNumber;

        if (report.detail != null)
            parameter.DiagPath = report.detail.getDiagPath();
        else
            parameter.DiagPath = report.master.diagPath;

        parameter.Category = report.master.category;

        parameter.Time = FormatUtils.simpleDate(report.master.time);

        // Repair shop, module, battery and position data exist only in detail; without detail
        // these parameter fields are left unset rather than set to empty arrays.
        if (report.detail != null) {

            parameter.RepairShopInfo = report.detail.getRepairShopInfo();

            // 先使用新模块
            if (!ArrayUtil.isNullOrEmpty(report.detail.getVehicleModules())) {
                // The overload is chosen by the argument's static type. Scan modules are used only
                // when the vehicle module list is null or empty. Both paths return an array, empty
                // at worst, so VehicleModules is non-null whenever detail exists.
                parameter.VehicleModules = analyzeVehicleModules(report.detail.getVehicleModules());
            } else {
                parameter.VehicleModules = analyzeVehicleModules(report.detail.getScanModules());
            }

            parameter.BatteryModules = analyzeBatteryModules(report.detail.getBatteryModules());

            parameter.PositionInfo = report.detail.getPositionInfo();
        }
        // Set whether or not detail exists; getUniqueKey returns this same master GUID.
        parameter.ReportGuid = report.master.reportGuid;

        // 可以为null
        if (report.associatedReport != null && report.associatedReport.master != null)
            parameter.AssociatedReportGuid = report.associatedReport.master.reportGuid;

        parameter.AppVersion = report.master.appVersion;

        parameter.UiVersion = report.master.uiVersion;

        parameter.PackageId = report.master.packageId;

        parameter.PackageName = report.master.packageName;

        parameter.PackageVersion = report.master.packageVersion;

        // The log GUID is taken from master.traceGuid.
        parameter.LogGuid = report.master.traceGuid;

    }

    /**
     * Copies list references into an array in the same order; the BatteryModuleInfo objects
     * themselves are shared, not duplicated.
     */
    private BatteryModuleInfo[] analyzeBatteryModules(List<BatteryModuleInfo> batteryModules) {

        if (ArrayUtil.isNullOrEmpty(batteryModules))
            return new BatteryModuleInfo[0];

        BatteryModuleInfo[] modules = new BatteryModuleInfo[batteryModules.size()];

        for (int i = 0; i < batteryModules.size(); i++) {
            modules[i] = batteryModules.get(i);
        }
        return modules;
    }

    /**
     * Builds one VehicleModuleInfo per scan module through its constructor, keeping index order.
     */
    private VehicleModuleInfo[] analyzeVehicleModules(ScanModuleInfo[] scanModules) {

        if (ArrayUtil.isNullOrEmpty(scanModules))
            return new VehicleModuleInfo[0];

        VehicleModuleInfo[] infos = new VehicleModuleInfo[scanModules.length];

        for (int i = 0; i < scanModules.length; i++) {
            infos[i] = new VehicleModuleInfo(scanModules[i]);
        }
        return infos;
    }

    /**
     * Fills each VehicleModuleInfo field by field from the temp-data module. The nested lists go
     * through the helpers below, so each nested array is empty rather than null when its source is
     * null or empty.
     */
    private VehicleModuleInfo[] analyzeVehicleModules(List<ReportTempData.VehicleModuleInfo> vehicleModules) {

        if (ArrayUtil.isNullOrEmpty(vehicleModules))
            return new VehicleModuleInfo[0];

        VehicleModuleInfo[] infos = new VehicleModuleInfo[vehicleModules.size()];

        for (int i = 0; i < vehicleModules.size(); i++) {

            VehicleModuleInfo info = new VehicleModuleInfo();
            // The array already holds this reference, so the field writes below are visible
            // through infos.
            infos[i] = info;
            info.ModuleName = vehicleModules.get(i).moduleName;
            info.ModuleType = vehicleModules.get(i).moduleType;
            info.ModuleDTCState = vehicleModules.get(i).moduleDTCState;

            info.DataStreams = analyzeVehicleModuleDataStreams(vehicleModules.get(i).dataStreams);
            info.EcuInfos = analyzeVehicleModuleEcuInfos(vehicleModules.get(i).ecuInfos);
            info.TroubleCodes = analyzeVehicleModuleTroubleCodes(vehicleModules.get(i).troubleCodes);
            info.FreezeItems = analyzeVehicleModuleFreezeItems(vehicleModules.get(i).freezeItems);

        }
        return infos;
    }

    /**
     * Freeze item data streams use the same conversion as module data streams, e.g. a freeze item
     * with no streams gets an empty array.
     */
    private VehicleFreezeItem[] analyzeVehicleModuleFreezeItems(List<ReportTempData.FreezeItem> freezeItems) {

        if (ArrayUtil.isNullOrEmpty(freezeItems))
            return new VehicleFreezeItem[0];

        VehicleFreezeItem[] items = new VehicleFreezeItem[freezeItems.size()];

        for (int i = 0; i < freezeItems.size(); i++) {
            items[i] = new VehicleFreezeItem();
            items[i].DtcCode = freezeItems.get(i).dtcCode;
            items[i].DataStreams = analyzeVehicleModuleDataStreams(freezeItems.get(i).dataStreams);
        }
        return items;
    }

    /**
     * Reference copy into an array; the fault entries are shared with the source list.
     */
    private VehicleFaultInfo[] analyzeVehicleModuleTroubleCodes(List<VehicleFaultInfo> troubleCodes) {

        if (ArrayUtil.isNullOrEmpty(troubleCodes))
            return new VehicleFaultInfo[0];

        VehicleFaultInfo[] infos = new VehicleFaultInfo[troubleCodes.size()];

        for (int i = 0; i < troubleCodes.size(); i++) {
            infos[i] = troubleCodes.get(i);
        }
        return infos;
    }

    /**
     * Reference copy into an array; ECU info entries are shared with the source list.
     */
    private VehicleEcuInfo[] analyzeVehicleModuleEcuInfos(List<VehicleEcuInfo> ecuInfos) {

        if (ArrayUtil.isNullOrEmpty(ecuInfos))
            return new VehicleEcuInfo[0];

        VehicleEcuInfo[] infos = new VehicleEcuInfo[ecuInfos.size()];

        for (int i = 0; i < ecuInfos.size(); i++) {
            infos[i] = ecuInfos.get(i);
        }
        return infos;
    }

    /**
     * Name and unit are copied directly, and the source's text field becomes Value.
     */
    private VehicleDataStream[] analyzeVehicleModuleDataStreams(List<ReportTempData.DataStreamItem> dataStreams) {

        if (ArrayUtil.isNullOrEmpty(dataStreams))
            return new VehicleDataStream[0];

        VehicleDataStream[] dataStreamItems = new VehicleDataStream[dataStreams.size()];

        for (int i = 0; i < dataStreams.size(); i++) {
            dataStreamItems[i] = new VehicleDataStream();
            dataStreamItems[i].Name = dataStreams.get(i).name;
            dataStreamItems[i].Unit = dataStreams.get(i).unit;
            dataStreamItems[i].Value = dataStreams.get(i).text;
        }
        return dataStreamItems;
    }


    /**
     * Wraps this whole record, report and parameter included, in a BackupsEntry.
     */
    @Override
    public BackupsEntry convert2BackupData() {

        BackupsEntry entry = new BackupsEntry(this);

        return entry;
    }

    /**
     * The JSONField flags keep this getter out of JSON, so the key is never written as a property.
     * It needs report and report.master to be non-null.
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public String getUniqueKey() {
        return report.master.reportGuid;
    }
}
