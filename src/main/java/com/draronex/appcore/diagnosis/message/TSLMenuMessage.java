/*
 * Holds a list of TSL menus; annotations adjust how each menu maps to JSON, and its type can be
 * worked out from the version strings.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class TSLMenuMessage extends CommonMessage {
    public TSLMenu[] menus;

    public static class TSLMenu implements Serializable {
        public int id;
        /**
         * When reading JSON, fastjson also accepts the key name for this field.
         */
        @JSONField(alternateNames = "name")
        public String path;
        public String title;
        public String description;
        public String subsystem;
        @JSONField(serialize = false)
        public TSLVersion versions;
        @JSONField(deserialize = false)
        public String type;

        /**
         * Returns ODIN when odin is non-empty, then FIRMWARE when firmware is non-empty, and ""
         * otherwise, including when versions is null.
         */
        private String getType() {
            if (versions == null)
                return "";

            if (!TextUtils.isEmpty(versions.odin))
                return "ODIN";

            if (!TextUtils.isEmpty(versions.firmware))
                return "FIRMWARE";

            return "";
        }

        public static class TSLVersion {
            public String odin;
            public String firmware;
        }
    }
}
