/*
 * Security session request whose five fields are written and read under the one-letter JSON keys
 * s, r, p, h and c instead of their Java names.
 */
package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.annotation.JSONField;

public class GetSecuritySessionInfoParameter extends BaseParameter {
    @JSONField(name = "s")
    public String serialNo;
    @JSONField(name = "r")
    public long random;
    @JSONField(name = "p")
    public String aesPassword;
    @JSONField(name = "h")
    public String macAddress;
    @JSONField(name = "c")
    public String cpuId;
}
