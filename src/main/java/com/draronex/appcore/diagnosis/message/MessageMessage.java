package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class MessageMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public int index;

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
