package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Base of the page messages whose body is their own JSON: toString() gives the text the
 * processors put into the diagnostic message body.
 */
public class CommonMessage implements Serializable {
    public String title;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
