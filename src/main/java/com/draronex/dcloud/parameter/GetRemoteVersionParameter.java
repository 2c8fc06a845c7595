/*
 * Gathers device and app identity for a remote version check. The constructor reads all seven
 * values once at creation, and toHttpParameters maps them onto short request keys.
 */
package com.draronex.dcloud.parameter;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class GetRemoteVersionParameter extends BaseParameter {
    public String sno;   //序列号
    public String model;    //主机型号
    public String hwid;   //HWID
    public String osv;    //系统版本
    public String characters;   //UI风格
    public String appVersionName;    //主界面当前版本号 名称
    public String appVersionCode;  //主界面代码 版本号

    public GetRemoteVersionParameter() {
        Context context = AppContext.getContext();
        sno = DeviceInfo.getSerialNo(context);
        // A null or empty model from the device becomes unknown; getModel is called twice, once to
        // test and once to use.
        model = TextUtils.isEmpty(DeviceInfo.getModel(context)) ? "unknown" : DeviceInfo.getModel(context);
        hwid = DeviceInfo.getHwidParameter();
        osv = DeviceInfo.getProductVersion();
        characters = DeviceInfo.getCharacters(context);
        appVersionName = AppUtils.getVerName(AppContext.getContext());
        // The version code is stored as text so every parameter value is a String.
        appVersionCode = String.valueOf(AppUtils.getVersionCode(context));

    }


    /**
     * Builds a new map on each call from the fields as they stand, so a null field becomes a null
     * value; the app version name and code go out under appn and appv.
     */
    public Map<String, String> toHttpParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("sno", sno);
        parameters.put("model", model);
        parameters.put("hwid", hwid);
        parameters.put("osv", osv);
        parameters.put("characters", characters);
        parameters.put("appn", appVersionName);
        parameters.put("appv", appVersionCode);
        return parameters;
    }
}
