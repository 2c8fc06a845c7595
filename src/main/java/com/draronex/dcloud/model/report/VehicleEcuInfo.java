/*
 * A single name and value pair for a module report; free nulls both, and the JSONField flags keep
 * free out of JSON reading and writing.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.parameter.BaseParameter;

public class VehicleEcuInfo extends BaseParameter {
    public String Name;
    public String Value;
    @JSONField(
            deserialize = false,
            serialize = false
    )
    public void free() {
        Name = null;
        Value = null;
    }

}
