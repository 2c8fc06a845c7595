/*
 * Reply to activating a membership card, adding the card type, card ID and attempt and failure
 * counters to BooleanResult. It also offers a check for whether that card type needs a client
 * configuration refresh.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 激活会员服务卡结果
 */

public class ActivateSubscriptionServiceResult extends BooleanResult {
    public String CardType;
    public String CardId;
    public int Attempts;
    public int FailCount;

    /**
     * True only for CardType exactly "DSOFT" or "DFUNC", matched case-sensitively; a null type
     * gives false. The annotation keeps it out of JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean needRefreshClientConfig() {           // 判断是否需要更新软件订阅配置
        return TextUtils.equals(CardType, "DSOFT") || TextUtils.equals(CardType, "DFUNC");
    }
}
