/*
 * Login reply holding the account, its devices and its service-set details. isAuthorizationExpires
 * reads only ServiceSet to decide whether authorization has run out. DevSvcSetConfig carries the
 * main service's dates and remaining time, plus an array of ServiceSetInstance sub-services. Each
 * sub-service has its own remaining time, permissions and expiry rule.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

public class LoginResult extends SessionResult {
    public Date CreateTime;             // 注册用户的创建日期
    public String Email;
    public Boolean EmailValid;
    public String ServerCode;
    public String UpgradeServer;
    public String ProductCultureInfo;
    /**
     * A primitive long, so a missing key reads as 0.
     */
    public long Timestamp;
    public String AccountName;
    public String SerialNo;
    public UserInfo UserInfo;           // 用户基本信息
    public Date LastLock;
    public Date LastLogin;
    public String Phone;
    public Boolean PhoneValid;
    public String NickName;
    public DevSvcSetConfig ServiceSet;  // 当前用户的服务包配置信息
    public Device[] AllDevices;
    public int Status;
    public String NoticeTitle;
    public String[] NoticeContent;
    public Boolean HasNotice;

    /**
     * Returns false when there is no service set, EndTime is empty, or the main RemainDays or
     * RemainMilliseconds is positive; only after that does it scan the sub-services. E.g. EndTime
     * set, both main values 0 and one sub with RemainDays 3 gives false; if every sub has 0 days,
     * the result is true. The annotation keeps it out of JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isAuthorizationExpires() {
        if (ServiceSet == null ||
                TextUtils.isEmpty(ServiceSet.EndTime) ||
                ServiceSet.RemainDays > 0 ||
                ServiceSet.RemainMilliseconds > 0) {
            return false;
        }

        // 主服务已过期时, 仍有剩余天数的子服务则视为未过期
        if (ServiceSet.SubSet != null && ServiceSet.SubSet.length > 0) {
            for (ServiceSetInstance instance : ServiceSet.SubSet) {
                // Only a sub-service's RemainDays counts here; its RemainMilliseconds is not
                // checked.
                if (instance.RemainDays > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * One device bound to the account; here ServiceSet is a Boolean, unlike the outer config
     * object of the same name.
     */
    public static class Device {
        public String ActiveCode;
        public String DeviceId;
        public Date ProductTime;            // 生产时间
        public Date ActiveTime;
        public Boolean PCTool;
        public String OSVersion;
        public String DeviceName;
        public String SerialNo;
        public Boolean ServiceSet;
        public String Characters;
        public String AccountName;
        public String AppVersion;
        public String OrgID;
        public String DeviceType;
        public String PID;
    }

    public static class DevSvcSetConfig implements Serializable {
        public String DevID;
        public int TrialDays;
        public String ExpireDate;
        public String EndTime;
        public String RegTime;
        public long RemainMilliseconds;     // 带订阅卡的项目剩余有效期时长ms
        public int RemainDays;
        public long RenewMilliseconds;
        public int RenewDays;
        /**
         * Also binds from key "Subs".
         */
        @JSONField(alternateNames = "Subs")
        public ServiceSetInstance[] SubSet;
        public String RenewExpireDate;
    }

    public static class ServiceSetInstance implements Serializable {
        public String Name;
        public String ActiveTime;
        public String Deadline;
        public int RemainDays;
        public long RemainMilliseconds;  // 带订阅卡的项目剩余有效期时长ms
        public String[] DiagSofts;       // 诊断包权限
        public String[] DiagFlags;       // 功能集列表
        public String Type;              // 服务包类型
        public String TimeZone;
        public int ExpireRule;           // 过期后规则
        public String Description;       // 订阅卡的功能说明

        /**
         * True only when Type equals "DSOFT" in any letter case and ExpireRule is 1; null or empty
         * Type gives false. The annotation keeps it out of JSON.
         */
        @JSONField(serialize = false, deserialize = false)
        public boolean isDiscontinuedDiagnosticSoftwareSubscriptionService() {
            return !TextUtils.isEmpty(Type) && Type.equalsIgnoreCase("DSOFT") && ExpireRule == 1;
        }
    }

    public static class UserInfo {
        public String Email;
        public String Phone;
        public String NickName;
        public String AvatarUrl;
    }
}
