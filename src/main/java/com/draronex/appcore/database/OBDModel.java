/*
 * One trouble code entry read from a database cursor: code, protocol, level, system, subsystem,
 * frequency and text fields. getColumnIndexs resolves column positions by name, and
 * parseFromCursor with that array reads a row, putting defaults in for absent columns. colne
 * derives an entry for another code from an existing one and marks it as other. Cursor reads that
 * throw return null instead.
 */
package com.draronex.appcore.database;

import android.database.Cursor;

import java.io.Serializable;

public class OBDModel implements Serializable {
    /**
     * 1-高 2-中 3-低
     */
    public static final int FREQ_HIGH = 1;
    public static final int FREQ_MID = 2;
    public static final int FREQ_LOW = 3;
    private String code;
    private int prot = 0;
    private int level;
    private String system;
    private String subSystem;

    private int frequency;
    private String name;
    private String cause;
    private String remarks;
    private String symptom;
    //是否为个性DTC,默认false
    private boolean isOther;
    /**
     * codeType and culture are set only through the setter and constructor; neither parse method
     * fills them.
     */
    private int codeType;
    private String culture;

    public OBDModel() {
    }

    /**
     * culture must be non-null because equals is called on it. "zh-CN" gives the Chinese
     * placeholder name, and any other culture gives the English one.
     */
    public OBDModel(String code, boolean isOther, String culture) {
        this.code = code;
        this.isOther = isOther;
        this.culture = culture;
        this.name = culture.equals("zh-CN") ? "未定义" : "No Description Found.";
    }

    /**
     * The array order is fixed and positional: 0 code, 1 prot, 2 level, 3 system, 4 subSystem, 5
     * frequency, 6 name, 7 cause, 8 symptom, 9 remarks. A column absent from the cursor gives -1.
     */
    public static int[] getColumnIndexs(Cursor cursor) {

        try {
            return new int[]{
                    cursor.getColumnIndex("code"),
                    cursor.getColumnIndex("prot"),
                    cursor.getColumnIndex("level"),
                    cursor.getColumnIndex("system"),
                    cursor.getColumnIndex("subSystem"),
                    cursor.getColumnIndex("frequency"),
                    cursor.getColumnIndex("name"),
                    cursor.getColumnIndex("cause"),
                    cursor.getColumnIndex("symptom"),
                    cursor.getColumnIndex("remarks")
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads fixed positions 0 to 8 with no prot column, so prot stays 0. The query must select
     * code, level, system, subSystem, frequency, name, cause, symptom and remarks in that order.
     */
    @Deprecated
    public static OBDModel parseFromCursor(Cursor cursor) {

        try {
            OBDModel model = new OBDModel();
            model.setCode(cursor.getString(0));
            model.setLevel(cursor.getInt(1));
            model.setSystem(cursor.getString(2));
            model.setSubSystem(cursor.getString(3));
            model.setFrequency(cursor.getInt(4));
            model.setName(cursor.getString(5));
            model.setCause(cursor.getString(6));
            model.setSymptom(cursor.getString(7));
            model.setRemarks(cursor.getString(8));
            model.setOther(false);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static OBDModel parseFromCursor(Cursor cursor, int[] idx) {

        // A null index array, such as the one getColumnIndexs returns after an exception, yields
        // null.
        if (idx == null) {
            return null;
        }

        try {
            OBDModel model = new OBDModel();
            // Each index of -1 gets "" or 0, e.g. a cursor without a name column gives an empty
            // name rather than the culture placeholder.
            model.setCode(idx[0] > -1 ? cursor.getString(idx[0]) : "");
            model.setProt(idx[1] > -1 ? cursor.getInt(idx[1]) : 0);
            model.setLevel(idx[2] > -1 ? cursor.getInt(idx[2]) : 0);
            model.setSystem(idx[3] > -1 ? cursor.getString(idx[3]) : "");
            model.setSubSystem(idx[4] > -1 ? cursor.getString(idx[4]) : "");
            model.setFrequency(idx[5] > -1 ? cursor.getInt(idx[5]) : 0);
            model.setName(idx[6] > -1 ? cursor.getString(idx[6]) : "");
            model.setCause(idx[7] > -1 ? cursor.getString(idx[7]) : "");
            model.setSymptom(idx[8] > -1 ? cursor.getString(idx[8]) : "");
            model.setRemarks(idx[9] > -1 ? cursor.getString(idx[9]) : "");
            // Entries read from rows are never marked as other; only colne sets that flag.
            model.setOther(false);
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Takes the new code and copies system, subsystem, cause, frequency, level, name and remarks.
     * prot, symptom, codeType and culture keep their defaults, and isOther is set to true.
     */
    public OBDModel colne(String code) {
        OBDModel model = new OBDModel();
        model.setCode(code);
        model.setOther(true);
        model.setSystem(system);
        model.setSubSystem(subSystem);
        model.setCause(cause);
        model.setFrequency(frequency);
        model.setLevel(level);
        model.setName(name);
        model.setRemarks(remarks);
        return model;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOther() {
        return isOther;
    }

    public void setOther(boolean other) {
        isOther = other;
    }

    public int getProt() {
        return prot;
    }

    public void setProt(int prot) {
        this.prot = prot;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public String getSymptom() {
        return symptom;
    }

    public void setSymptom(String symptom) {
        this.symptom = symptom;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
