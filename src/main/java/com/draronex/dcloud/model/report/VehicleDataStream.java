/*
 * A name and value reading with an added Unit; free clears the inherited name and value through
 * super.free, then the unit.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;

public class VehicleDataStream extends VehicleEcuInfo {
    @JSONField(
            deserialize = false,
            serialize = false
    )
    @Override
    public void free() {
        super.free();
        Unit = null;
    }

    public String Unit;

}
