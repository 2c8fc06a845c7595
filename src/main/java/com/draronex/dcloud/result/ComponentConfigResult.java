/*
 * Component menu name configuration: an array of per-culture configs, each holding name and code
 * pairs.
 */
package com.draronex.dcloud.result;

import com.alibaba.fastjson.annotation.JSONField;

public class ComponentConfigResult extends BaseResult {
    /**
     * Binds from key "Data" or "configs".
     */
    @JSONField(alternateNames = "Data")
    public ComponentConfig[] configs;

    public static class ComponentName extends BaseResult {
        public String name;
        public String code;
    }

    public static class ComponentConfig extends BaseResult {
        /**
         * Also binds from key "lang".
         */
        @JSONField(alternateNames = "lang")
        public String culture;

        @JSONField(alternateNames = "funcMenuNames")
        public ComponentName[] names;
    }
}
