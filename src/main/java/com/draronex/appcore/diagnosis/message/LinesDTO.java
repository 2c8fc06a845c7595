/*
 * A top-level entry with name, type, status, selection and fault-count fields that owns a list of
 * NodesDTO children. copy builds an independent instance, so a caller can change selection or
 * counts on the copy without touching the source.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinesDTO implements Serializable {
    private String name;
    private String abbr;
    private int topotype; //节点类型:1.网关；等
    private int nodetype; //1. ECU；2. 配置; 0. 简单显示
    private int status; //1. 在线；2. 未安装
    private String string;
    private int checked; //0未选择；1左选；2右选；
    private int dtccount; //>0: 故障总数；0：无故障；-1：未检测；-2：未配置
    private List<NodesDTO> nodes;

    /**
     * The node list is copied deeply through NodesDTO.copy, while the Strings are shared since
     * they are immutable.
     */
    public LinesDTO copy(){
        LinesDTO copy = new LinesDTO();
        copy.name = name;
        copy.abbr = abbr;
        copy.topotype = topotype;
        copy.nodetype = nodetype;
        copy.status = status;
        copy.string = string;
        copy.checked = checked;
        copy.dtccount = dtccount;
        // A null nodes list gives the copy an empty list rather than null, so copy().getNodes() is
        // never null.
        copy.nodes = new ArrayList<>();
        if(null != nodes){
            for(NodesDTO dto : nodes){
                copy.nodes.add(dto.copy());
            }
        }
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

    /**
     * Returns the live list, so changes made through it affect this object.
     */
    public List<NodesDTO> getNodes() {
        return nodes;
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

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here; copy is the way to
     * get a separate list.
     */
    public void setNodes(List<NodesDTO> nodes) {
        this.nodes = nodes;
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
