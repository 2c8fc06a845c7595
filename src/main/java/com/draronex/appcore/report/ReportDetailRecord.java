/*
 * Pairs a report's database row (master) with its parsed detail content and an optional associated
 * record, and all three are serialized together as JSON. improveDiagLogBackups gathers vehicle
 * identity from both halves and hands it, with the master's trace file, to DiagnosisPaths.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.database.DiagnosticReportModel;

import java.io.Serializable;

import diag.log.DiagLog;
import camera.util.DiagnosisPaths;
import json.JsonUtil;

public class ReportDetailRecord implements Serializable {
  public ReportTempData detail;
  public DiagnosticReportModel master;
  public ReportDetailRecord associatedReport;

  @JSONField(deserialize = false, serialize = false)
  public boolean improveDiagLogBackups() {
    // Without a master there is no trace file to work on, so the error is logged and false
    // returned.
    if (this.master != null) {
      // Values from the master record win; the report detail fills in what is missing.
      String vehicleVin = "";
      // Example: an empty master VIN with a detail VIN present sends the detail's VIN, and if both
      // are empty "" is sent; name and model follow the same rule.
      if (this.master != null && !TextUtils.isEmpty(this.master.vehicleVin))
        vehicleVin = this.master.vehicleVin;
      if (TextUtils.isEmpty(vehicleVin)) {
        ReportTempData reportTempData = this.detail;
        if (reportTempData != null && !TextUtils.isEmpty(reportTempData.getVehicleVin()))
          vehicleVin = this.detail.getVehicleVin();
      }
      String vehicleName = "";
      if (this.master != null && !TextUtils.isEmpty(this.master.vehicleName))
        vehicleName = this.master.vehicleName;
      if (TextUtils.isEmpty(vehicleName)) {
        ReportTempData reportTempData = this.detail;
        if (reportTempData != null && !TextUtils.isEmpty(reportTempData.getVehicleName()))
          vehicleName = this.detail.getVehicleName();
      }
      // Year is read from the detail alone.
      String vehicleYear = "";
      ReportTempData reportTempData1 = this.detail;
      if (reportTempData1 != null && !TextUtils.isEmpty(reportTempData1.getVehicleYear()))
        vehicleYear = this.detail.getVehicleYear();
      String vehicleModel = "";
      if (this.master != null && !TextUtils.isEmpty(this.master.vehicleModel))
        vehicleModel = this.master.vehicleModel;
      if (TextUtils.isEmpty(vehicleModel)) {
        ReportTempData reportTempData = this.detail;
        if (reportTempData != null && !TextUtils.isEmpty(reportTempData.getVehicleModel()))
          vehicleModel = this.detail.getVehicleModel();
      }
      return DiagnosisPaths.improveDiagLogBackup(this.master.traceFile, vehicleVin, vehicleName, vehicleYear, vehicleModel);
    }
    DiagLog.error("BKP DIAG log improve fail. (Report master is empty after save)");
    return false;
  }

  /**
   * Kept out of JSON because fastjson would otherwise treat getBody as the getter of a "body"
   * property and call it while serializing this record.
   */
  @JSONField(deserialize = false, serialize = false)
  public String getBody() {
    return JsonUtil.toJSONString(this);
  }
}
