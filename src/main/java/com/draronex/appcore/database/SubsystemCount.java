/*
 * A system name, a subsystem name and a code count read from one cursor row. validate accepts the
 * entry only when both names are present.
 */
package com.draronex.appcore.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

public class SubsystemCount implements Serializable {
    private String subsystemName;
    private String systemName;
    private int codeCount;

    /**
     * Reads by position: column 0 is the system name, 1 the subsystem name and 2 the count, so the
     * query must select them in that order. Any exception is printed and yields null.
     */
    public static SubsystemCount parseFromCursor(Cursor cursor) {
        try {
            SubsystemCount model = new SubsystemCount();
            model.setSystemName(cursor.getString(0));
            model.setSubsystemName(cursor.getString(1));
            model.setCodeCount(cursor.getInt(2));
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCodeCount() {
        return codeCount;
    }

    public void setCodeCount(int codeCount) {
        this.codeCount = codeCount;
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    public void setSubsystemName(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * True only when both names are non-null and non-empty. codeCount is not checked, so a count
     * of 0 still passes.
     */
    public boolean validate() {
        return !TextUtils.isEmpty(getSystemName()) && !TextUtils.isEmpty(getSubsystemName());
    }

}
