/*
 * Serializable record of one package upgrade attempt. Its constructor fills in the device serial
 * number, model and app version, and the caller sets the rest; toString renders it as JSON.
 */
package com.draronex.dcloud.model;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.io.Serializable;

public class PackageUpgradeRecord implements Serializable {
    /**
     * 设备序列号
     */
    public String SerialNo;
    /**
     * 设备型号
     */
    public String DeviceModel;
    /**
     * App版本
     */
    public String AppVersion;
    /**
     * 原诊断包版本号
     */
    public String OriginVersion;
    /**
     * 目标诊断包版本号
     */
    public String DestVersion;
    /**
     * 诊断包代码
     */
    public String PackageCode;
    /**
     * 语言代码
     */
    public String LanguageCode;
    /**
     * UI版本
     */
    public String UiVersion;
    /**
     * 开始更新时间
     */
    public String StartTime;
    /**
     * 升级状态，默认为1
     */
    public int Status = 1;
    /**
     * 备注信息
     */
    public String Remark;
    /**
     * 结束更新时间
     */
    public String EndTime;
    /**
     * 是否为局部更新
     */
    public int PartialUpgrade;

    /**
     * AppContext must already hold a usable context, because all three device lookups read it.
     */
    public PackageUpgradeRecord() {
        SerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        DeviceModel = DeviceInfo.getModel(AppContext.getContext());
        AppVersion = AppUtils.getVerName(AppContext.getContext());
    }

    @Override
    public String toString() {
        // Serializes via fastjson; Status stays 1 and PartialUpgrade stays 0 unless a caller
        // changes them.
        return JSON.toJSONString(this);
    }
}
