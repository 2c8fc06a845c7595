/*
 * One fault entry as four strings: code, status, text and level; unlike its siblings it does not
 * extend BaseParameter, and free nulls all four.
 */
package com.draronex.dcloud.model.report;

import com.alibaba.fastjson.annotation.JSONField;

public class VehicleFaultInfo {
    public String Code;
    public String Stat;
    public String Text;
    public String Level;
    @JSONField(
            deserialize = false,
            serialize = false
    )
    public void free() {
        Code = null;
        Stat = null;
        Text = null;
        Level = null;
    }

}
