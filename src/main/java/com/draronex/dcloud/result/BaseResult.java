/*
 * Serializable base for cloud results; toString returns JsonUtil's JSON rendering of the instance.
 */
package com.draronex.dcloud.result;

import java.io.Serializable;

import json.JsonUtil;

public class BaseResult implements Serializable {
    @Override
    public String toString() {
        return JsonUtil.toJSONString(this);
    }
}
