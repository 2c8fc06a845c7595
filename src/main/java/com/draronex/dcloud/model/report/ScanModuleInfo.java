/*
 * One scanned module with its name, type, trouble-code state and fault list. free clears the name
 * and each fault entry, and VehicleModuleInfo builds on these fields.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.parameter.BaseParameter;

public class ScanModuleInfo extends BaseParameter {
    public String ModuleName;
    public int ModuleType;
    public int ModuleDTCState;
    /**
     * Written and read under the single key TroubleCode even though the field holds an array.
     */
    @JSONField(
            name = "TroubleCode"
    )
    public VehicleFaultInfo[] TroubleCodes;

    @JSONField(
            deserialize = false,
            serialize = false
    )
    public void free() {
        ModuleName = null;
        // Each non-null entry is freed and its slot nulled before the array itself is dropped;
        // null slots are skipped.
        if (TroubleCodes != null) {
            for (int i = 0; i < TroubleCodes.length; i++) {
                if (TroubleCodes[i] != null) {
                    TroubleCodes[i].free();
                    TroubleCodes[i] = null;
                }
            }
            TroubleCodes = null;
        }
    }
}
