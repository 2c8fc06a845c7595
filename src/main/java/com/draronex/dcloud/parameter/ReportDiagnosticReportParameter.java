/*
 * Session request for a diagnostic report. It carries vehicle details, report and log guids,
 * version fields, and module, battery, position and repair shop data, and some of these fields are
 * written under different JSON key names.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.model.report.BatteryModuleInfo;
import com.draronex.dcloud.model.report.PositionInfo;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.draronex.dcloud.model.report.VehicleModuleInfo;

public class ReportDiagnosticReportParameter extends SessionParameter {

    public String ReportGuid;
    public String AssociatedReportGuid;
    public String LogGuid;
    public String VIN;
    public String VehicleModel;
    /**
     * Integer rather than int, so a null value means the mileage was not given.
     */
    public Integer Mileage;
    public String Time;
    public int Version;
    public String PackageId;
    public String PlateNumber;
    public String VehicleName;
    public String VehicleYear;
    public String UiVersion;
    public String AppVersion;
    public String Category;
    /**
     * Written to JSON under the key "Module", not under the field name.
     */
    @JSONField(name = "Module")
    public VehicleModuleInfo[] VehicleModules;
    public BatteryModuleInfo[] BatteryModules;
    public String PackageName;
    public String PackageVersion;
    public String Unit;
    /**
     * Written to JSON under the key "Position".
     */
    @JSONField(name = "Position")
    public PositionInfo PositionInfo;
    /**
     * Written to JSON under the key "Client".
     */
    @JSONField(name = "Client")
    public RepairShopInfo RepairShopInfo;
    public String DiagPath;


}
