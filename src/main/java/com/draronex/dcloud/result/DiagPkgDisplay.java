/*
 * Display state of one diagnostic package, bound from the snake_case keys oper_type and soft_code.
 * It offers two checks on the operation type.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 获取US6诊断包状态结果
 */

public class DiagPkgDisplay extends BaseResult {
    @JSONField(name = "oper_type")
    public String operationType;        // 诊断包类型 {delete: 正常的删除 hide: 不允许删除，只能隐藏}
    @JSONField(name = "soft_code")
    public String packageId;            // 对应诊断包ID

    /**
     * Both checks are exact, case-sensitive matches. A null, empty or any other value makes both
     * false. The annotation keeps them out of JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isHideOperation() {
        return !TextUtils.isEmpty(operationType) && operationType.equals("hide");
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isDeleteOperation() {
        return !TextUtils.isEmpty(operationType) && operationType.equals("delete");
    }
}
