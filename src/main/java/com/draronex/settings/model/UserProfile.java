/*
 * Holds a user's region, unit system, device identifiers, company contact details and registered
 * VCI devices, and can be parsed from JSON with fastjson. Each string setter hands the old and new
 * value to the inherited setChange before storing the new one; setVciSerialNos instead compares
 * device lists through isChangedSerialNos. update pushes another profile's values through these
 * setters. upgrade writes fields straight onto a target profile and returns whether any was
 * overwritten, bypassing the setters.
 */
package com.draronex.settings.model;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.settings.model.X2.BaseProfile;
import com.draronex.settings.model.X2.User;

import java.util.Arrays;
import java.util.Date;

public class UserProfile extends BaseProfile {
    //单位：米制
    public static final String UNIT_METRIC = "Metric";
    //英制
    public static final String UNIT_BRITISH = "British";
    //美制
    public static final String UNIT_AMERICAN = "American";
    //本地区
    private String culture;
    //前一个区域
    private String preCulture;
    //单位
    private String unit;
    //机型
    private String model;

    //设备序列号
    private String serialNo;


    // 企业logo
    private String companyLogo;
    //企业名称
    private String company;
    //联系地址
    private String address;
    //公司网站
    private String website;
    //联系电话
    private String tel;
    //电子邮箱
    private String email;
    //联系人
    private String contacts;
    //昵称
    private String nickName;
    //账号名
    private String accountName;

    //VCI序列号
    private String vciSerialNo = "";

    //用户信息
    private User user;
    //最后一次更新数据时间
    private Date lastChangeTime;
    //VCI设备列表
    private VciDevice[] vciSerialNos;

    public String getAccountName() {
        return accountName;
    }

    public String getAddress() {
        return address;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public String getContacts() {
        return contacts;
    }

    public String getCulture() {
        return culture;
    }

    public String getEmail() {
        return email;
    }

    public Date getLastChangeTime() {
        return lastChangeTime;
    }

    public String getModel() {
        return model;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPreCulture() {
        return preCulture;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getTel() {
        return tel;
    }

    public String getUnit() {
        return unit;
    }

    public User getUser() {
        return user;
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    public VciDevice[] getVciSerialNos() {
        return vciSerialNos;
    }

    public String getWebsite() {
        return website;
    }

    public void setAccountName(String accountName) {
        setChange(this.accountName, accountName);
        this.accountName = accountName;
    }

    public void setAddress(String address) {
        setChange(this.address, address);
        this.address = address;
    }

    public void setCompany(String company) {
        setChange(this.company, company);
        this.company = company;
    }

    public void setCompanyLogo(String companyLogo) {
        setChange(this.companyLogo, companyLogo);
        this.companyLogo = companyLogo;
    }

    public void setContacts(String contacts) {
        setChange(this.contacts, contacts);
        this.contacts = contacts;
    }

    public void setCulture(String culture) {
        setChange(this.culture, culture);
        this.culture = culture;
    }

    public void setEmail(String email) {
        setChange(this.email, email);
        this.email = email;
    }

    /**
     * Unlike the other setters, this does not call setChange, so assigning a new time is not
     * itself reported as an edit.
     */
    public void setLastChangeTime(Date lastChangeTime) {
        this.lastChangeTime = lastChangeTime;
    }

    public void setModel(String model) {
        setChange(this.model, model);
        this.model = model;
    }

    public void setNickName(String nickName) {
        setChange(this.nickName, nickName);
        this.nickName = nickName;
    }

    public void setPreCulture(String preCulture) {
        setChange(this.preCulture, preCulture);
        this.preCulture = preCulture;
    }

    public void setSerialNo(String serialNo) {
        setChange(this.serialNo, serialNo);
        this.serialNo = serialNo;
    }

    public void setTel(String tel) {
        setChange(this.tel, tel);
        this.tel = tel;
    }

    public void setUnit(String unit) {
        setChange(this.unit, unit);
        // setChange is given the raw argument, not the defaulted value, so an empty unit is
        // compared before it becomes UNIT_METRIC.
        this.unit = TextUtils.isEmpty(unit) ? UNIT_METRIC : unit;
    }

    public void setUser(User user) {
        setChange(this.user, user);
        this.user = user;
    }

    public void setVciSerialNo(String vciSerialNo) {
        setChange(this.vciSerialNo, vciSerialNo);
        this.vciSerialNo = vciSerialNo;
    }

    public void setVciSerialNos(VciDevice[] vciSerialNos) {
        // The list comparison runs only while no change is recorded yet, and the new list is
        // passed first, so a null or empty new list always counts as a change.
        if (!isChanged()) setChanged(isChangedSerialNos(vciSerialNos, this.vciSerialNos));
        this.vciSerialNos = vciSerialNos;
        // When no serial number is set, the first device's serial is copied straight into the
        // field, bypassing setChange, and the profile is then marked changed. For example, with
        // serialNo "" and devices [D1, D2], serialNo becomes D1's serial.
        if (TextUtils.isEmpty(serialNo) && !ArrayUtil.isNullOrEmpty(vciSerialNos)) {
            serialNo = vciSerialNos[0].getSerialNo();
            setChanged(true);
        }
    }

    public void setWebsite(String website) {
        setChange(this.website, website);
        this.website = website;
    }

    /**
     * Returns null for a null or empty string and for any parse failure; a failure is also logged
     * under the "ProfileParser" tag.
     */
    public static UserProfile fromJSON(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            return JSON.parseObject(json, UserProfile.class);
        } catch (Exception e) {
            Log.e("ProfileParser", "User profile parse error, " + e.getMessage());
            return null;
        }
    }

    // Copies every field of src that is empty or different in profile; returns whether anything was copied
    public static boolean upgrade(UserProfile src, UserProfile profile) {
        boolean isChanged = false;
        if (src == null) return false;
        if (profile == null) return false;
        // A field that is empty in profile is always overwritten, even when src's value is empty
        // too. For example, with tel null in both, tel stays null but isChanged becomes true.
        // preCulture, accountName, user and lastChangeTime are never copied.
        if (TextUtils.isEmpty(profile.serialNo) || !TextUtils.equals(profile.serialNo, src.serialNo)) {
            profile.serialNo = src.serialNo;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.culture) || !TextUtils.equals(profile.culture, src.culture)) {
            profile.culture = src.culture;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.unit) || !TextUtils.equals(profile.unit, src.unit)) {
            profile.unit = src.unit;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.model) || !TextUtils.equals(profile.model, src.model)) {
            profile.model = src.model;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.companyLogo) || !TextUtils.equals(profile.companyLogo, src.companyLogo)) {
            profile.companyLogo = src.companyLogo;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.company) || !TextUtils.equals(profile.company, src.company)) {
            profile.company = src.company;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.address) || !TextUtils.equals(profile.address, src.address)) {
            profile.address = src.address;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.website) || !TextUtils.equals(profile.website, src.website)) {
            profile.website = src.website;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.tel) || !TextUtils.equals(profile.tel, src.tel)) {
            profile.tel = src.tel;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.email) || !TextUtils.equals(profile.email, src.email)) {
            profile.email = src.email;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.contacts) || !TextUtils.equals(profile.contacts, src.contacts)) {
            profile.contacts = src.contacts;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.nickName) || !TextUtils.equals(profile.nickName, src.nickName)) {
            profile.nickName = src.nickName;
            isChanged = true;
        }
        if (TextUtils.isEmpty(profile.vciSerialNo) || !TextUtils.equals(profile.vciSerialNo, src.vciSerialNo)) {
            profile.vciSerialNo = src.vciSerialNo;
            isChanged = true;
        }
        // Here profile's list is the first argument to isChangedSerialNos, so an empty src list
        // also counts as different and replaces profile's list.
        if (ArrayUtil.isNullOrEmpty(profile.vciSerialNos) || isChangedSerialNos(profile.vciSerialNos, src.vciSerialNos)) {
            profile.vciSerialNos = src.vciSerialNos;
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * other must be non-null. setVciSerialNos is called last, so serialNo has already been taken
     * from other; if it is empty there, it is then filled from the first of other's devices.
     */
    public void update(UserProfile other) {
        setModel(other.getModel());
        setSerialNo(other.getSerialNo());
        setCulture(other.getCulture());
        setPreCulture(other.getPreCulture());
        setUnit(other.getUnit());
        setCompanyLogo(other.getCompanyLogo());
        setCompany(other.getCompany());
        setAddress(other.getAddress());
        setWebsite(other.getWebsite());
        setTel(other.getTel());
        setEmail(other.getEmail());
        setContacts(other.getContacts());
        setNickName(other.getNickName());
        setAccountName(other.getAccountName());
        setSerialNo(other.getSerialNo());
        setVciSerialNo(other.getVciSerialNo());
        setUser(other.getUser());
        setVciSerialNos(other.getVciSerialNos());
    }

    /**
     * Returns true when either list is null or empty or the lengths differ. Otherwise each serial
     * in dest only has to appear somewhere in src, so order is ignored: src [A, B] and dest [B, A]
     * give false.
     */
    private static boolean isChangedSerialNos(VciDevice[] src, VciDevice[] dest) {
        if (ArrayUtil.isNullOrEmpty(src)) return true;
        if (ArrayUtil.isNullOrEmpty(dest)) return true;
        if (src.length != dest.length) return true;

        for (int i = 0; i < dest.length; i++) {
            final int index = i;
            if (!(Arrays.stream(src)
                    .filter(device -> matchSerialNoAt(dest, index, device))
                    .count() > 0))
                return true;
        }

        return false;
    }

    /**
     * The candidate device's serial must be non-null, because equals is called on it; dest[i]'s
     * serial may be null and then simply fails to match.
     */
    public static boolean matchSerialNoAt(VciDevice[] dest, int i, VciDevice src) {
        return src.getSerialNo().equals(dest[i].getSerialNo());
    }
}
