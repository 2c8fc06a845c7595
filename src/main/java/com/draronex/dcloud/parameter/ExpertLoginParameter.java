package com.draronex.dcloud.parameter;

public class ExpertLoginParameter extends BaseParameter {
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;

    /**
     * Builds the JSON text by hand, writing each null field as an empty string; values are
     * inserted verbatim.
     */
    @Override
    public String toString() {
        return "{" +
                "\"pno\":\"" + (pno == null ? "" : pno) + "\"" +
                ",\"loginno\":\"" + (loginno == null ? "" : loginno) + "\"" +
                ",\"pwd\":\"" + (pwd == null ? "" : pwd) + "\"" +
                ",\"diag_sno\":\"" + (diag_sno == null ? "" : diag_sno) + "\"}";
    }
}
