/*
 * Phone check-code response: a credential string plus the session fields inherited from
 * SessionResult.
 */
package com.draronex.dcloud.result;

public class PhoneCheckCodeResult extends SessionResult {
    /**
     * 验证码凭证
     */
    public String CheckCode;
}
