/*
 * A single node entry with the same name, type, status, selection and fault-count fields as
 * LinesDTO but with no children. copy duplicates every field.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class NodesDTO implements Serializable {
    private String name;
    private String abbr;
    private int topotype; //节点类型
    private int nodetype; //1. ECU；2. 配置
    private int status; //1. 在线；2. 未安装
    private String string;
    private int checked; //0未选择；1左选；2右选；
    private int dtccount; //>0: 故障总数；0：无故障；-1：未检测；-2：未配置

    /**
     * A flat field copy is a full copy here, since every field is a primitive or an immutable
     * String.
     */
    public NodesDTO copy(){
        NodesDTO copy = new NodesDTO();
        copy.name = name;
        copy.abbr = abbr;
        copy.topotype = topotype;
        copy.nodetype = nodetype;
        copy.status = status;
        copy.string = string;
        copy.checked = checked;
        copy.dtccount = dtccount;
        return copy;
    }

    public String getAbbr() {
        return abbr;
    }

    public int getChecked() {
        return checked;
    }

    public int getDtccount() {
        return dtccount;
    }

    public String getName() {
        return name;
    }

    public int getNodetype() {
        return nodetype;
    }

    public int getStatus() {
        return status;
    }

    public String getString() {
        return string;
    }

    public int getTopotype() {
        return topotype;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    /**
     * checked takes 0, 1 or 2 per the field comment, and the setter stores any int as given.
     */
    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNodetype(int nodetype) {
        this.nodetype = nodetype;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void setTopotype(int topotype) {
        this.topotype = topotype;
    }
}
