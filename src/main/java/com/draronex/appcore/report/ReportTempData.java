/*
 * Report detail content kept as JSON: vehicle identity, mileage, location and shop info,
 * per-module ECU data, data streams, trouble codes and freeze items, scan, TPMS and battery
 * modules, and flags for hiding sections. Some JSON keys differ from the field names ("vin",
 * "clientInfo" and single letters inside TPMS data), so stored content depends on those keys
 * staying as they are. free() nulls out the nested module data in place while the identity fields
 * stay set. The annotated is* methods are derived values left out of the JSON.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.model.report.BatteryModuleInfo;
import com.draronex.dcloud.model.report.PositionInfo;
import com.draronex.dcloud.model.report.RepairShopInfo;
import com.draronex.dcloud.model.report.ScanModuleInfo;
import com.draronex.dcloud.model.report.VehicleEcuInfo;
import com.draronex.dcloud.model.report.VehicleFaultInfo;
import com.draronex.diagnostic.framework.ArrayUtil;

import java.io.Serializable;
import java.util.List;

public class ReportTempData implements Serializable {
  private int unit;
  
  private String reportName;
  
  private int reportType;
  
  private String vehicleName;
  
  private String vehicleModel;
  
  private String vehicleYear;
  
  /**
   * ReportDetailRecord falls back to this value when the master has no VIN.
   */
  @JSONField(name = "vin")
  private String vehicleVin;
  
  private String vehicleNumber;
  
  /**
   * Boxed, so it can be null when no mileage was recorded, unlike the int fields, which default to
   * 0.
   */
  private Float mileage;
  
  private PositionInfo positionInfo;
  
  @JSONField(name = "clientInfo")
  private RepairShopInfo repairShopInfo;
  
  private String diagPath;
  
  /**
   * Drives isReportDataReady: the content counts as ready only with at least one entry here.
   */
  private List<VehicleModuleInfo> vehicleModules;
  
  private ScanModuleInfo[] scanModules;
  
  /**
   * search copies runParam from here into listed report rows.
   */
  private TpmsModuleInfo tpmsModule;
  
  private List<BatteryModuleInfo> batteryModules;
  
  /**
   * Each hide flag is a stored boolean, false unless set, and travels in the JSON with the
   * content.
   */
  private boolean hideFreezeItem;
  
  private boolean hideTroubleCode;
  
  private boolean hideEcuInfo;
  
  private boolean hideDataStream;
  
  private boolean hideBatteryModules;
  
  @JSONField(deserialize = false, serialize = false)
  public void free() {
    this.positionInfo = null;
    // The guard only skips the walk; the list is nulled below whether or not it was empty.
    if (!ArrayUtil.isNullOrEmpty(this.vehicleModules))
      for (int i = 0; i < this.vehicleModules.size(); i++) {
        if (this.vehicleModules.get(i) != null) {
          VehicleModuleInfo vehicleModuleInfo = this.vehicleModules.get(i);
          // Only references are cleared; the moduleType and moduleDTCState ints keep their values.
          vehicleModuleInfo.moduleName = null;
          if (vehicleModuleInfo.ecuInfos != null) {
            for (int j = 0; j < vehicleModuleInfo.ecuInfos.size(); j++) {
              // ECU entries, trouble codes, scan modules and battery modules clear themselves
              // through their own free().
              if (vehicleModuleInfo.ecuInfos.get(j) != null)
                vehicleModuleInfo.ecuInfos.get(j).free(); 
            } 
            vehicleModuleInfo.ecuInfos = null;
          } 
          if (vehicleModuleInfo.dataStreams != null) {
            for (int j = 0; j < vehicleModuleInfo.dataStreams.size(); j++) {
              if (vehicleModuleInfo.dataStreams.get(j) != null) {
                // Data stream items have no free(), so their five strings are cleared here; freeze
                // items repeat this for their own streams.
                DataStreamItem dataStreamItem = vehicleModuleInfo.dataStreams.get(j);
                dataStreamItem.name = null;
                dataStreamItem.text = null;
                dataStreamItem.unit = null;
                dataStreamItem.min = null;
                dataStreamItem.max = null;
              } 
            } 
            vehicleModuleInfo.dataStreams = null;
          } 
          if (vehicleModuleInfo.troubleCodes != null) {
            for (int j = 0; j < vehicleModuleInfo.troubleCodes.size(); j++) {
              if (vehicleModuleInfo.troubleCodes.get(j) != null)
                vehicleModuleInfo.troubleCodes.get(j).free(); 
            } 
            vehicleModuleInfo.troubleCodes = null;
          } 
          if (vehicleModuleInfo.freezeItems != null) {
            for (int j = 0; j < vehicleModuleInfo.freezeItems.size(); j++) {
              if (vehicleModuleInfo.freezeItems.get(j) != null) {
                FreezeItem freezeItem = vehicleModuleInfo.freezeItems.get(j);
                freezeItem.dtcCode = null;
                if (freezeItem.dataStreams != null) {
                  for (int k = 0; k < freezeItem.dataStreams.size(); k++) {
                    if (freezeItem.dataStreams.get(k) != null) {
                      DataStreamItem dataStreamItem = freezeItem.dataStreams.get(k);
                      dataStreamItem.name = null;
                      dataStreamItem.text = null;
                      dataStreamItem.unit = null;
                      dataStreamItem.min = null;
                      dataStreamItem.max = null;
                    } 
                  } 
                  freezeItem.dataStreams = null;
                } 
              } 
            } 
            vehicleModuleInfo.freezeItems = null;
          } 
        } 
      }  
    this.vehicleModules = null;
    if (!ArrayUtil.isNullOrEmpty(this.scanModules))
      for (int i = 0; i < this.scanModules.length; i++) {
        if (this.scanModules[i] != null)
          this.scanModules[i].free(); 
      }  
    this.scanModules = null;
    // The TPMS object is emptied field by field, tires included, before the reference itself is
    // dropped.
    if (this.tpmsModule != null) {
      TpmsModuleInfo tpmsModuleInfo = this.tpmsModule;
      tpmsModuleInfo.runParam = null;
      tpmsModuleInfo.tpmsVersion = null;
      tpmsModuleInfo.tpmsSerial = null;
      tpmsModuleInfo.tpmsCode = null;
      if (tpmsModuleInfo.tires != null) {
        for (int i = 0; i < tpmsModuleInfo.tires.length; i++) {
          if (tpmsModuleInfo.tires[i] != null) {
            TpmsTireInfo tpmsTireInfo = tpmsModuleInfo.tires[i];
            tpmsTireInfo.TirePos = null;
            tpmsTireInfo.ActiveId = null;
            tpmsTireInfo.OBDId = null;
            tpmsTireInfo.PressureValue = null;
            tpmsTireInfo.TemperatureValue = null;
            tpmsTireInfo.BatteryValue = null;
          } 
        } 
        tpmsModuleInfo.tires = null;
      } 
    } 
    this.tpmsModule = null;
    if (!ArrayUtil.isNullOrEmpty(this.batteryModules))
      for (int i = 0; i < this.batteryModules.size(); i++) {
        if (this.batteryModules.get(i) != null)
          this.batteryModules.get(i).free(); 
      }  
    this.batteryModules = null;
  }
  
  public List<BatteryModuleInfo> getBatteryModules() {
    return this.batteryModules;
  }
  
  public String getDiagPath() {
    return this.diagPath;
  }
  
  public Float getMileage() {
    return this.mileage;
  }
  
  public PositionInfo getPositionInfo() {
    return this.positionInfo;
  }
  
  public RepairShopInfo getRepairShopInfo() {
    return this.repairShopInfo;
  }
  
  public String getReportName() {
    return this.reportName;
  }
  
  public int getReportType() {
    return this.reportType;
  }
  
  public ScanModuleInfo[] getScanModules() {
    return this.scanModules;
  }
  
  public TpmsModuleInfo getTpmsModule() {
    return this.tpmsModule;
  }
  
  public int getUnit() {
    return this.unit;
  }
  
  public String getVehicleModel() {
    return this.vehicleModel;
  }
  
  public List<VehicleModuleInfo> getVehicleModules() {
    return this.vehicleModules;
  }
  
  public String getVehicleName() {
    return this.vehicleName;
  }
  
  public String getVehicleNumber() {
    return this.vehicleNumber;
  }
  
  public String getVehicleVin() {
    return this.vehicleVin;
  }
  
  public String getVehicleYear() {
    return this.vehicleYear;
  }
  
  public boolean isHideBatteryModules() {
    return this.hideBatteryModules;
  }
  
  public boolean isHideDataStream() {
    return this.hideDataStream;
  }
  
  public boolean isHideEcuInfo() {
    return this.hideEcuInfo;
  }
  
  public boolean isHideFreezeItem() {
    return this.hideFreezeItem;
  }
  
  public boolean isHideTroubleCode() {
    return this.hideTroubleCode;
  }
  
  @JSONField(deserialize = false, serialize = false)
  public boolean isReportDataReady() {
    // A null or empty module list gives false, and a single module gives true.
    return !(this.vehicleModules == null || this.vehicleModules.size() <= 0);
  }
  
  @JSONField(deserialize = false, serialize = false)
  public boolean isSystemFaultReport() {
    // Only reportType 1 marks a system fault report; 0 or any other value gives false.
    return (this.reportType == 1);
  }
  
  public void setBatteryModules(List<BatteryModuleInfo> batteryModules) {
    this.batteryModules = batteryModules;
  }
  
  public void setDiagPath(String diagPath) {
    this.diagPath = diagPath;
  }
  
  public void setHideBatteryModules(boolean hideBatteryModules) {
    this.hideBatteryModules = hideBatteryModules;
  }
  
  public void setHideDataStream(boolean hideDataStream) {
    this.hideDataStream = hideDataStream;
  }
  
  public void setHideEcuInfo(boolean hideEcuInfo) {
    this.hideEcuInfo = hideEcuInfo;
  }
  
  public void setHideFreezeItem(boolean hideFreezeItem) {
    this.hideFreezeItem = hideFreezeItem;
  }
  
  public void setHideTroubleCode(boolean hideTroubleCode) {
    this.hideTroubleCode = hideTroubleCode;
  }
  
  public void setMileage(Float mileage) {
    this.mileage = mileage;
  }
  
  public void setPositionInfo(PositionInfo positionInfo) {
    this.positionInfo = positionInfo;
  }
  
  public void setRepairShopInfo(RepairShopInfo repairShopInfo) {
    this.repairShopInfo = repairShopInfo;
  }
  
  public void setReportName(String reportName) {
    this.reportName = reportName;
  }
  
  public void setReportType(int reportType) {
    this.reportType = reportType;
  }
  
  public void setScanModules(ScanModuleInfo[] scanModules) {
    this.scanModules = scanModules;
  }
  
  public void setTpmsModule(TpmsModuleInfo tpmsModule) {
    this.tpmsModule = tpmsModule;
  }
  
  public void setUnit(int unit) {
    this.unit = unit;
  }
  
  public void setVehicleModel(String vehicleModel) {
    this.vehicleModel = vehicleModel;
  }
  
  public void setVehicleModules(List<VehicleModuleInfo> vehicleModules) {
    this.vehicleModules = vehicleModules;
  }
  
  public void setVehicleName(String vehicleName) {
    this.vehicleName = vehicleName;
  }
  
  public void setVehicleNumber(String vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }
  
  public void setVehicleVin(String vehicleVin) {
    this.vehicleVin = vehicleVin;
  }
  
  public void setVehicleYear(String vehicleYear) {
    this.vehicleYear = vehicleYear;
  }
  
  /**
   * Every value, min and max included, is kept as text.
   */
  public static final class DataStreamItem implements Serializable {
    public String max;
    
    public String min;
    
    public String name;
    
    public String text;
    
    public String unit;
  }
  
  /**
   * A DTC code with its own list of data stream items.
   */
  public static final class FreezeItem implements Serializable {
    public List<DataStreamItem> dataStreams;
    
    public String dtcCode;
  }
  
  // JSON keys are kept as stored in existing report content.
  public static final class TpmsModuleInfo implements Serializable {
    @JSONField(name = "a")
    public String runParam;
    
    @JSONField(name = "b")
    public String tpmsVersion;
    
    @JSONField(name = "c")
    public String tpmsSerial;
    
    @JSONField(name = "d")
    public String tpmsCode;
    
    @JSONField(name = "e")
    public TpmsTireInfo[] tires;
    
    /**
     * True only when all four strings are null or empty and tires is null or empty, so a module
     * holding just one tire entry is not empty.
     */
    @JSONField(deserialize = false, serialize = false)
    public final boolean isEmpty() {
      return (TextUtils.isEmpty(this.runParam) && TextUtils.isEmpty(this.tpmsVersion) && TextUtils.isEmpty(this.tpmsSerial) && TextUtils.isEmpty(this.tpmsCode) && ArrayUtil.isNullOrEmpty(this.tires));
    }
  }
  
  /**
   * Field names are capitalized as they stand and carry no JSONField renaming.
   */
  public static final class TpmsTireInfo implements Serializable {
    public String ActiveId;
    
    public String BatteryValue;
    
    public String OBDId;
    
    public String PressureValue;
    
    public String TemperatureValue;
    
    public String TirePos;
  }
  
  /**
   * One diagnosed module; free() walks each of its four lists.
   */
  public static final class VehicleModuleInfo implements Serializable {
    public List<DataStreamItem> dataStreams;
    
    public List<VehicleEcuInfo> ecuInfos;
    
    public List<ReportTempData.FreezeItem> freezeItems;
    
    public int moduleDTCState;
    
    public String moduleName;
    
    public int moduleType;
    
    public List<VehicleFaultInfo> troubleCodes;
  }
}
