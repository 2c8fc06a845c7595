package com.draronex.appcore.vsearch;

import android.text.TextUtils;

import java.util.Locale;

/**
 * One row of the vehicles table of the vehicle database: the package code, its category and its
 * name in simplified Chinese (cn), traditional Chinese (tw) and English (en). A name may end with
 * its diagnosis type in brackets, e.g. "Toyota(OBD)".
 */
public class VehicleModel {
    public String codeNo;
    public String categoryName;
    public String cn;
    public String tw;
    public String en;
    public String cnType;
    public String twType;
    public String enType;
    public String cnVehicleName;
    public String twVehicleName;
    public String enVehicleName;

    /**
     * The diagnosis type of a name: the text in its trailing brackets, or "" without them.
     */
    public String getVehicleDiagnosisType(String name) {
        int start = bracketStart(name);
        return start < 0 ? "" : name.substring(start + 1, name.length() - 1).trim();
    }

    /**
     * The vehicle part of a name, without its trailing bracketed diagnosis type.
     */
    public String getVehicleDiagnosisVehicle(String name) {
        if (name == null) {
            return null;
        }
        int start = bracketStart(name);
        return start < 0 ? name : name.substring(0, start).trim();
    }

    /**
     * The name for a culture: cn for zh-CN, tw for the other Chinese cultures, en otherwise; en
     * when that name is empty.
     */
    public String getVehicleName(String culture) {
        String name = en;
        if (culture != null && culture.toLowerCase(Locale.ENGLISH).startsWith("zh")) {
            name = culture.equalsIgnoreCase("zh-CN") ? cn : tw;
        }
        return TextUtils.isEmpty(name) ? en : name;
    }

    private static int bracketStart(String name) {
        if (name == null || !(name.endsWith(")") || name.endsWith("）"))) {
            return -1;
        }
        return Math.max(name.lastIndexOf('('), name.lastIndexOf('（'));
    }
}
