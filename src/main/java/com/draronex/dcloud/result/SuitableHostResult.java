/*
 * Host choice with a region ID; the JSON key serverHost maps onto suitableHost.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 域名结果
 */
public class SuitableHostResult {
    @JSONField(name = "serverHost")
    public String suitableHost;
    public int regionId;
}
