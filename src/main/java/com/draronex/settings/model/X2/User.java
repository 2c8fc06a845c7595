/*
 * A serializable user account record with a getter and setter for each field, whose JSON form is
 * its string form. Equality and hashing cover every field except the login timestamp.
 */
package com.draronex.settings.model.X2;

import com.draronex.diagnostic.framework.StringChecks;

import java.io.Serializable;
import java.util.Objects;

import json.JsonUtil;

public class User implements Serializable {
    private String nickName;//昵称
    private String email;//邮箱
    private String avatarUrl;//头像
    private String phone;//手机号
    private int loginStatus;
    /**
     * Left out of equals and hashCode, so two records that differ only in login time compare equal
     * and hash alike.
     */
    private long timestamp;//登陆时间戳
    private String userToken;
    private String memberNo;


    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
       // Serializes through JsonUtil, so the text includes every property that library picks up,
       // including the token.
       return JsonUtil.toJSONString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof User))
            return false;
        User user = (User) o;
        // The cheap identity and type checks run before the field checks, and a subclass instance
        // can still match. The token and member number are compared with StringChecks.equals,
        // while the other strings use Objects.equals.
        return loginStatus == user.loginStatus && Objects.equals(nickName, user.nickName) && Objects.equals(email, user.email) && Objects.equals(avatarUrl, user.avatarUrl) && Objects.equals(phone, user.phone) && StringChecks.equals(userToken, user.userToken) && StringChecks.equals(memberNo, user.memberNo);
    }

    @Override
    public int hashCode()
    {
        // Uses the same seven fields as equals, without the timestamp, so equal records land in
        // the same hash bucket.
        return Objects.hash(nickName, email, avatarUrl, phone, loginStatus, userToken, memberNo);
    }
}
