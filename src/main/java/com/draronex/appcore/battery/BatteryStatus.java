/*
 * Holds the last known charging state and battery percentage. isChanged both compares new readings
 * with the stored ones and stores them, so a second call with the same values returns false.
 * toString renders the object as JSON.
 */
package com.draronex.appcore.battery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import diag.log.DiagLog;

public class BatteryStatus implements Serializable {

    /**
     * 充电状态
     */
    public int status;

    /**
     * 电池剩余电量
     */
    public int measure = -1;

    /**
     * 是否发生改变
     *
     * @param state   充电状态
     * @param measure 电池剩余电量
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isChanged(int state, int measure) {
        // Readings outside 0 to 100 are logged and reported as changed but are not stored. For
        // example, -1 always returns true and leaves status and measure as they were.
        if (measure > 100 || measure < 0) {
            DiagLog.info("Battery status init, capacity is %d", measure);
            return true;
        }

        // Each field is compared and updated on its own, e.g. the same state with measure going
        // from 80 to 81 stores 81 and returns true.
        boolean changed = false;
        if (this.status != state) {
            this.status = state;
            changed = true;
        }

        if (this.measure != measure) {
            this.measure = measure;
            changed = true;
        }
        return changed;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
