/*
 * Cloud BPIC configuration for a package: the package ID, the BPIC ID and the supported VCI list.
 * Helpers remove two VCI codes, test VCI support, build a cache key and compare configs. Each
 * field serializes under a one-letter key ("a", "b", "c") and also binds from two alternate names
 * when parsed.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ArrayUtil;

import java.util.List;
import java.util.Locale;

/**
 * 云端BPIC软件配置信息
 */

public class BPICConfig extends BaseResult {
    @JSONField(alternateNames = {"packid", "pkgId"}, name = "a")
    public String pkgId;                // 此刻此品牌All系列软件包的ID
    @JSONField(alternateNames = {"valueId", "bpicId"}, name = "b")
    public String bpicId;               // BPICID
    @JSONField(alternateNames = {"vcis", "suptVciList"}, name = "c")
    public List<String> suptVciList;    // 支持的通讯盒类型列表

    /**
     * Removes "V203" and "V204" from suptVciList in place and returns this same instance, so the
     * change is seen by every holder of this object; a null or empty list is left alone.
     */
    @JSONField(serialize = false, deserialize = false)
    public BPICConfig getRightData() {
        if (!ArrayUtil.isNullOrEmpty(suptVciList)) {
            suptVciList.remove("V203");
            suptVciList.remove("V204");
        }

        return this;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptTargetVCI(String vci) {            // 判断云端配置是否支持指定通讯盒
        // False for a null or empty list; otherwise an exact, case-sensitive contains check.
        return !ArrayUtil.isNullOrEmpty(suptVciList) && suptVciList.contains(vci);
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isSuptM600() {                           // 当前云端配置是否支持M600
        return isSuptTargetVCI("M600");
    }

    /**
     * Joins the two IDs with an underscore, e.g. pkgId "P1" and bpicId "B2" give "P1_B2"; a null
     * ID prints as "null".
     */
    @JSONField(serialize = false, deserialize = false)
    public String getCacheKey() {
        return String.format(Locale.ENGLISH, "%s_%s", pkgId, bpicId);
    }

    /**
     * Two configs are equal when pkgId and bpicId match, with null matching null through
     * TextUtils.equals; any other object falls back to Object identity, since BaseResult does not
     * override equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BPICConfig) {
            BPICConfig bpicConfig = (BPICConfig) o;
            return TextUtils.equals(this.pkgId, bpicConfig.pkgId) &&
                    TextUtils.equals(this.bpicId, bpicConfig.bpicId);
        }

        return super.equals(o);
    }
}
