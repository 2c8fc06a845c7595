/*
 * Deprecated, serializable data holder whose public fields are set and read directly; toString is
 * its only behavior.
 */
package com.draronex.dcloud.model;

import java.io.Serializable;

/**
 * Every use of this type raises a compiler deprecation warning, but its fields work as usual.
 */
@Deprecated
public class DiagnosticLog implements Serializable {
    public String sno;
    /**
     * reportId, duration and vehSysId are boxed, so they can stay null, and toString then prints
     * them as null.
     */
    public Integer reportId;
    public String rep_guid;
    public String category;

    public String vehicle;
    public String packagename;
    public String time;
    public Integer duration;
    public String state;
    public String content;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    /**
     * A Long, not a primitive, so an unset value is null rather than 0.
     */
    public Long vehSysId;
    public String diag_path;

    public String vin;

    @Override
    public String toString() {
        // Builds a one-line dump in which string fields are wrapped in single quotes and numeric
        // fields are not. It covers sno through vehSysId; diag_path and vin are not part of the
        // output.
        return "DiagnosisLog{" +
                "sno='" + sno + '\'' +
                ", reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", time='" + time + '\'' +
                ", duration=" + duration +
                ", state='" + state + '\'' +
                ", content='" + content + '\'' +
                ", trace_file='" + trace_file + '\'' +
                ", att_file1='" + att_file1 + '\'' +
                ", att_file2='" + att_file2 + '\'' +
                ", att_file3='" + att_file3 + '\'' +
                ", remarks='" + remarks + '\'' +
                ", pack_id='" + pack_id + '\'' +
                ", pack_ver='" + pack_ver + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", ui_ver='" + ui_ver + '\'' +
                ", model='" + model + '\'' +
                ", cust_name='" + cust_name + '\'' +
                ", cust_email='" + cust_email + '\'' +
                ", cust_tel='" + cust_tel + '\'' +
                ", cust_addr='" + cust_addr + '\'' +
                ", vehSysId=" + vehSysId +
                '}';
    }
}
