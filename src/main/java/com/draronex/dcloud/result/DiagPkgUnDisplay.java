/*
 * Reply nesting a MenuInfo under key "MenuInfo", which holds a software display type string and a
 * list of undisplayed entries.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * 获取US6诊断包状态结果
 */

public class DiagPkgUnDisplay extends BaseResult {
    @JSONField(name = "MenuInfo")
    public MenuInfo menuInfo;

    public static class MenuInfo {
        @JSONField(name = "SoftwareDisplayType")
        public String displayType;
        @JSONField(name = "SoftwareUndisplayList")
        public List<String> unDisplayList;
    }
}
