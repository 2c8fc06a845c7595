package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class FormMessage implements Serializable {
    public String title;
    public FormLayout formLayout;

    /**
     * The layout the package sends as JSON; it is passed on to the page as it came, so every key
     * is kept.
     */
    public static class FormLayout extends JSONObject {
    }
}
