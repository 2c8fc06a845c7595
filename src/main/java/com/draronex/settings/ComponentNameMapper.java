/*
 * Builds a two-level lookup from culture to component code to display name, out of an array of
 * component configurations; buildCultureNameMap returns a new map and cultureNameMap is a static
 * slot where such a map can be kept.
 */
package com.draronex.settings;

import com.draronex.dcloud.result.ComponentConfigResult;
import com.draronex.diagnostic.framework.ArrayUtil;

import java.util.HashMap;
import java.util.Map;

public final class ComponentNameMapper {

    /**
     * Key0 -> culture
     * Key1 ->code
     * Val -> name
     */
    public static Map<String, Map<String, String>> cultureNameMap;


    public static Map<String, Map<String, String>> buildCultureNameMap(ComponentConfigResult.ComponentConfig[] cc) {
        Map<String, Map<String, String>> value = new HashMap<>();
        for (ComponentConfigResult.ComponentConfig c : cc) {
            // Configs with null or empty names are skipped, so their culture never appears as a
            // key; cc itself must not be null.
            if (!ArrayUtil.isNullOrEmpty(c.names)) {
                Map<String, String> nameMap = new HashMap<>();
                for (ComponentConfigResult.ComponentName n : c.names) {
                    // A repeated code keeps its last name, and a later config with the same
                    // culture replaces the whole inner map.
                    nameMap.put(n.code, n.name);
                }
                if (!ArrayUtil.isNullOrEmpty(nameMap)) {
                    value.put(c.culture, nameMap);
                }
            }
        }
        return value;
    }


}
