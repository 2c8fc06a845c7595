package com.draronex.dcloud.parameter;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Base of the request beans. toString gives the JSON text the XML services post as their
 * parameters, so public fields (and @JSONField names) are what goes on the wire.
 */
public class BaseParameter implements Serializable {
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
