package com.draronex.dcloud.result;

/**
 * 图形验证码信息/机密验证码结果
 */
public class ResCaptchaInfoResult extends BaseResult {

    /**
     * 验证码ID
     */
    public String CaptchaId;

    /**
     * 验证码图片
     */
    public String CaptchaImage;
}
