/*
 * Check-code send response that exposes an expiry and a signature through accessors bound to the
 * wire keys Expires and Signature.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class SendCheckCodeResult extends BaseResult {

    /**
     * Boxed, so it is null when the key is absent.
     */
    @JSONField(name = "Expires")
    private Long expires;

    @JSONField(name = "Signature")
    private String signature;

    public Long getExpires() {
        return expires;
    }

    public String getSignature() {
        return signature;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

}
