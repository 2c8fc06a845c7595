/*
 * A scanned module extended with ECU info, data streams and freeze items, written under the keys
 * EcuInfo and Datastream.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;

public class VehicleModuleInfo extends ScanModuleInfo {
    public VehicleModuleInfo() {}
    /**
     * The four scan fields are copied by reference, so TroubleCodes is the same array; free on
     * either object clears entries the other still sees.
     */
    public VehicleModuleInfo(ScanModuleInfo scanModuleInfo) {
        ModuleName = scanModuleInfo.ModuleName;
        ModuleType = scanModuleInfo.ModuleType;
        ModuleDTCState = scanModuleInfo.ModuleDTCState;
        TroubleCodes = scanModuleInfo.TroubleCodes;
    }

    @JSONField(name = "EcuInfo")
    public com.draronex.dcloud.model.report.VehicleEcuInfo[] EcuInfos;
    @JSONField(name = "Datastream")
    public com.draronex.dcloud.model.report.VehicleDataStream[] DataStreams;
    public com.draronex.dcloud.model.report.VehicleFreezeItem[] FreezeItems;
}
