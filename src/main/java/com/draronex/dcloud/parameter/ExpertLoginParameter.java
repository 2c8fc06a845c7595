package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.JSON;

public class ExpertLoginParameter extends BaseParameter {
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;

    /**
     * Builds the JSON text by hand, writing each null field as an empty string; values are
     * written as escaped JSON strings.
     */
    @Override
    public String toString() {
        return "{" +
                "\"pno\":" + JSON.toJSONString(pno == null ? "" : pno) +
                ",\"loginno\":" + JSON.toJSONString(loginno == null ? "" : loginno) +
                ",\"pwd\":" + JSON.toJSONString(pwd == null ? "" : pwd) +
                ",\"diag_sno\":" + JSON.toJSONString(diag_sno == null ? "" : diag_sno) + "}";
    }
}
