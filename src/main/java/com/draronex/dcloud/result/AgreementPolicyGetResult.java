/*
 * Agreement policy list reply; the array binds from key "Datas" as well as "infos".
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class AgreementPolicyGetResult extends BaseResult {
    @JSONField(alternateNames = "Datas")
    public AgreementPolicyInfo[] infos;
}
