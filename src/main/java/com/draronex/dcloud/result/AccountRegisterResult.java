/*
 * Holds the cloud's account registration reply as beans bound by fastjson: a client ID, a
 * timestamp, a service-set block and a user-info block, with the service set holding a list of
 * per-service entries. Each @JSONField name maps a capitalized JSON key such as "ClientID" to a
 * lower camel field, so a Java field can be renamed freely but changing the name string stops that
 * key from binding. Every member is a plain getter or setter with no checks, so a key absent from
 * the reply leaves its field null. Dates, day counts and trial length all stay unparsed strings.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 云服务注册结果
 */

public class AccountRegisterResult extends BaseResult {

    @JSONField(name = "ClientID")
    private String clientID;            // 客户端ID
    /**
     * Nested object under key "ServiceSet"; stays null when the reply has no such key, so callers
     * must check before reading its members.
     */
    @JSONField(name = "ServiceSet")
    private ServiceSetBean serviceSet;  // 服务信息
    /**
     * Boxed Long rather than long, so a missing "Timestamp" key stays null instead of reading as
     * 0.
     */
    @JSONField(name = "Timestamp")
    private Long timestamp;             // 时间戳
    @JSONField(name = "UserInfo")
    private UserInfoBean userInfo;      // 用户信息

    public String getClientID() {
        return clientID;
    }

    public ServiceSetBean getServiceSet() {
        return serviceSet;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    /**
     * The fields are private, so fastjson fills them through these setters while parsing; removing
     * a setter leaves its field null after parsing.
     */
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setServiceSet(ServiceSetBean serviceSet) {
        this.serviceSet = serviceSet;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Service-set block of the reply; every value is a String, including RemainDays and TrialDays,
     * so callers must parse numbers themselves and handle null or empty text.
     */
    public static class ServiceSetBean {
        @JSONField(name = "DevID")
        private String devID;           // 设备ID
        @JSONField(name = "EndTime")
        private String endTime;         // 服务结束时间
        @JSONField(name = "ExpireDate")
        private String expireDate;      // 过期时间
        @JSONField(name = "RegTime")
        private String regTime;         // 注册时间
        @JSONField(name = "RemainDays")
        private String remainDays;      // 剩余天数
        /**
         * Holds one SvcSetsBean per service in the set; it is null rather than empty when the key
         * is absent.
         */
        @JSONField(name = "SvcSets")
        private List<SvcSetsBean> svcSets; // 包含的服务信息
        @JSONField(name = "TrialDays")
        private String trialDays;       // 试用时间, 天

        public String getDevID() {
            return devID;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getExpireDate() {
            return expireDate;
        }

        public String getRegTime() {
            return regTime;
        }

        public String getRemainDays() {
            return remainDays;
        }

        public List<SvcSetsBean> getSvcSets() {
            return svcSets;
        }

        public String getTrialDays() {
            return trialDays;
        }

        public void setDevID(String devID) {
            this.devID = devID;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setExpireDate(String expireDate) {
            this.expireDate = expireDate;
        }

        public void setRegTime(String regTime) {
            this.regTime = regTime;
        }

        public void setRemainDays(String remainDays) {
            this.remainDays = remainDays;
        }

        public void setSvcSets(List<SvcSetsBean> svcSets) {
            this.svcSets = svcSets;
        }

        public void setTrialDays(String trialDays) {
            this.trialDays = trialDays;
        }

        /**
         * One service inside the set, bound from keys "ActiveTime", "Deadline" and "Name"; both
         * times are raw strings.
         */
        public static class SvcSetsBean {
            @JSONField(name = "ActiveTime")
            private String activeTime;      // 激活时间
            @JSONField(name = "Deadline")
            private String deadline;        // 失效时间
            @JSONField(name = "Name")
            private String name;            // 服务名

            public String getActiveTime() {
                return activeTime;
            }

            public String getDeadline() {
                return deadline;
            }

            public String getName() {
                return name;
            }

            public void setActiveTime(String activeTime) {
                this.activeTime = activeTime;
            }

            public void setDeadline(String deadline) {
                this.deadline = deadline;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    /**
     * Profile part of the reply, bound from keys "AvatarUrl", "Email", "NickName" and "Phone"; all
     * four stay null if absent.
     */
    public static class UserInfoBean {
        @JSONField(name = "AvatarUrl")
        private String avatarUrl;       // 头像URL地址
        @JSONField(name = "Email")
        private String email;           // Email
        @JSONField(name = "NickName")
        private String nickName;        // nickname
        @JSONField(name = "Phone")
        private String phone;           // 手机号

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public String getEmail() {
            return email;
        }

        public String getNickName() {
            return nickName;
        }

        public String getPhone() {
            return phone;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
