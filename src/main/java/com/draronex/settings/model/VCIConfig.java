/*
 * Keeps a list of version entries for VCI device types, created on the first add, and looks them
 * up by type or by code. The whole object serializes to and from JSON through fastjson. A list
 * that was never created makes every lookup return its "not found" value instead of failing.
 */
package com.draronex.settings.model;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.result.VciVersionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VCIConfig implements Serializable {
    private List<VciVersionInfo> vciConfigs;

    public void addVciConfig(VciVersionInfo vciConfig) {
            if (vciConfigs == null) {
                vciConfigs = new ArrayList<>();
            }
            vciConfigs.add(vciConfig);
    }

    /**
     * Scans in list order and returns the start address of the first entry whose type matches, or
     * -1 when none matches or there is no list.
     */
    public int getVCIStartAddress(int vciDeviceType) {
        int startAddress = -1;
        if (vciConfigs == null) return startAddress;
        for (VciVersionInfo vci : vciConfigs) {
            if (vciDeviceType == vci.getVCIType()) {
                startAddress = vci.getVCIStartAddress();
                break;
            }
        }
        return startAddress;
    }

    public List<VciVersionInfo> getVciConfigs() {
        return vciConfigs;
    }

    public VciVersionInfo getVciVersionInfo(int vciDeviceType) {
        if (vciConfigs == null) return null;
        for (VciVersionInfo vci : vciConfigs) {
            if (vciDeviceType == vci.getVCIType()) {
                return vci;
            }
        }
        return null;
    }

    /**
     * Entries are matched by code through Objects.equals, so two null codes match. The argument
     * itself must be non-null.
     */
    public int indexOfVciConfigs(VciVersionInfo vci) {
        if (vciConfigs == null) return -1;
        for (int i = 0; i < vciConfigs.size(); i++) {
            if (Objects.equals(vciConfigs.get(i).getCode(), vci.getCode())) return i;
        }
        return -1;
    }

    public void removeVciConfig(int index) {
        if (vciConfigs == null) return;
        // An index outside the list, such as -1 returned by indexOfVciConfigs, is silently
        // ignored.
        if (index < 0 || index >= vciConfigs.size()) return;
        vciConfigs.remove(index);
    }

    public void setVciConfigs(List<VciVersionInfo> vciConfigs) {
        this.vciConfigs = vciConfigs;
    }

    public static VCIConfig fromJson(String json) {
        try {
            if (TextUtils.isEmpty(json)) return null;
            return JSON.parseObject(json, VCIConfig.class);
        } catch (Exception e) {
            Log.e("ProfileParser", "Vci config parse error, " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
