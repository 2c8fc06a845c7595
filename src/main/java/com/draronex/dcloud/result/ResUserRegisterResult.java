/*
 * User account response: token, login time, member number, email, phone, nickname and avatar
 * address.
 */
package com.draronex.dcloud.result;

public class ResUserRegisterResult extends BaseResult {

    /**
     * 用户活动凭证
     */
    public String UserToken;

    /**
     * 登录时间
     */
    public long Timestamp;

    /**
     * 用户会员编号
     */
    public String MemberNo;

    public String Email;

    public String Phone;

    public String NickName;

    /**
     * 头像
     */
    public String AvatarUrl;
}
