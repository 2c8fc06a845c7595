package com.draronex.dcloud.result;

public class ActivateAdasResult extends SessionResult {
    /**
     * All times stay as raw strings, and callers parse them.
     */
    public String ServerNow;    // 创建时间
    public String PadSerialNo;  // 云平板SN
    public String PartSerialNo; // MOD SN
    public String BindDateTime; // 服务启用时间
    public String EndDateTime;  // 服务结束时间
}
