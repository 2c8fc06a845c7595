/*
 * ADAS activation record, read from JSON by fastjson and written back as JSON by toString, holding
 * serial numbers, an activation code, a datetime string and an activation flag.
 */
package com.draronex.settings.model;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class AdasProfile implements Serializable
{
    private String serialNo;
    private String activateCode;
    private String datetime;
    private String deviceSerialNo;
    /**
     * Stays false when the JSON has no activate field.
     */
    private boolean activate = false;

    /**
     * Returns null both for empty input and for text that fastjson cannot parse, so a caller
     * cannot tell the two apart; the parse error is logged.
     */
    public static AdasProfile fromJson(String json)
    {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            return JSON.parseObject(json, AdasProfile.class);
        }
        catch (Exception ex) {
            Log.e("ProfileParser", "Adas profile parse error, " + ex.getMessage());
            return null;
        }
    }

    /**
     * Equal when the serial number, activation code, device serial number and flag all match;
     * datetime is not compared, so two records that differ only in datetime are equal.
     */
    @Override
    public boolean equals(Object another)
    {
        if (another == this) {
            return true;
        }

        if (another instanceof AdasProfile) {
            AdasProfile target = (AdasProfile) another;
            return TextUtils.equals(target.getSerialNo(), getSerialNo())
                    && TextUtils.equals(target.getActivateCode(), getActivateCode())
                    && TextUtils.equals(target.getDeviceSerialNo(), getDeviceSerialNo())
                    && (target.isActivate() == isActivate());
        }

        return false;
    }

    public String getActivateCode()
    {
        return activateCode;
    }

    public String getDatetime()
    {
        return datetime;
    }

    public String getDeviceSerialNo()
    {
        return deviceSerialNo;
    }

    public String getSerialNo()
    {
        return serialNo;
    }

    public boolean isActivate()
    {
        return activate;
    }

    public void setActivate(boolean activate)
    {
        this.activate = activate;
    }

    public void setActivateCode(String activateCode)
    {
        this.activateCode = activateCode;
    }

    public void setDatetime(String datetime)
    {
        this.datetime = datetime;
    }

    public void setDeviceSerialNo(String deviceSerialNo)
    {
        this.deviceSerialNo = deviceSerialNo;
    }

    public void setSerialNo(String serialNo)
    {
        this.serialNo = serialNo;
    }

    /**
     * Serialises through fastjson, so the output can be read back with fromJson.
     */
    @Override
    public String toString()
    {
        return JSON.toJSONString(this);
    }
}
