/*
 * One node of a prompt tree. Each node carries names, type codes, a status, a check flag, a DTC
 * count, a list of LinesDTO, and child nodes in forks. Besides the plain getters and setters, copy
 * builds a deep copy by copying the scalar fields and recursing into lines and forks.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.ArrayList;

public class PromptDTO implements Serializable {
    private String name;
    private String abbr;
    private int topotype;
    private int nodetype;
    private int status;
    private String string;
    private int checked;  //画布：0 选中：1
    private int dtccount;
    private ArrayList<LinesDTO> lines;
    private ArrayList<PromptDTO> forks;

    /**
     * In the copy, lines is always a new list and is empty when the source's list is null, but
     * forks stays null when the source's forks is null. Each LinesDTO is copied through its own
     * copy method and each fork is copied recursively, so a null element in either list throws.
     */
    public PromptDTO copy() {
        // The local named src is the new copy that gets returned, not the source.
        PromptDTO src = new PromptDTO();
        src.name = this.name;
        src.abbr = this.abbr;
        src.topotype = this.topotype;
        src.nodetype = this.nodetype;
        src.status = this.status;
        src.string = this.string;
        src.checked = this.checked;
        src.dtccount = this.dtccount;
        src.lines = new ArrayList<LinesDTO>();

        if (lines != null) {
            for (LinesDTO line : lines) {
                src.lines.add(line.copy());
            }
        }

        if (this.forks != null) {
            src.forks = new ArrayList<PromptDTO>();
            for (int i = 0; i < this.forks.size(); i++) {
                src.forks.add(this.forks.get(i).copy());
            }
        }

        return src;
    }

    /**
     * 短名称
     */
    public String getAbbr() {
        return abbr;
    }

    public int getChecked() {
        return checked;
    }

    public int getDtccount() {
        return dtccount;
    }

    /**
     * Returns the live list, so changes made through it change this node.
     */
    public ArrayList<PromptDTO> getForks() {
        return forks;
    }

    /**
     * Returns the live list, so changes made through it change this node.
     */
    public ArrayList<LinesDTO> getLines() {
        return lines;
    }

    /**
     * 名称
     */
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

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setDtccount(int dtccount) {
        this.dtccount = dtccount;
    }

    public void setForks(ArrayList<PromptDTO> forks) {
        this.forks = forks;
    }

    public void setLines(ArrayList<LinesDTO> lines) {
        this.lines = lines;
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
