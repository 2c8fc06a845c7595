/*
 * Base for profile models that records whether any field changed. The setChange overloads compare
 * a new value with an old one and raise a sticky changed flag that only setChanged can clear.
 * isSupported reads 0/1 int flags, and toString renders the object as JSON.
 */
package com.draronex.settings.model.X2;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Arrays;

import json.JsonUtil;

public class BaseProfile implements Serializable {
    @JSONField(serialize = false, deserialize = false)
    public boolean changed;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isSupported(int code) {
        // Only the value 1 counts as supported; 0, 2 or -1 all give false.
        return 1 == code;
    }

    public void setChange(int newVal, int oldVal) {
        // Once true, the flag stays set: setChange(3, 4) raises it and a later setChange(5, 5)
        // leaves it true.
        if (!changed) {
            this.changed = newVal != oldVal;
        }
    }

    public void setChange(String newVal, String oldVal) {
        if (!changed) {
            if (newVal != null) {
                this.changed = !TextUtils.equals(newVal, oldVal);
            } else {
                // A null new value counts as a change only when the old value was non-null.
                this.changed = oldVal != null;
            }
        }
    }

    public void setChange(Enum<?> newVal, Enum<?> oldVal) {
        if (!changed) {
            if (newVal != null) {
                this.changed = newVal != oldVal;
            } else {
                this.changed = oldVal != null;
            }
        }
    }

    public void setChange(User newVal, User oldVal) {
        if (!changed) {
            if (newVal != null) {
                this.changed = !newVal.equals(oldVal);
            } else {
                this.changed = oldVal != null;
            }
        }
    }

    public void setChange(Object[] newVal, Object[] oldVal) {
        if (!changed) {
            if (newVal != null) {
                this.changed = !equalsArrays(newVal, oldVal);
            } else {
                this.changed = oldVal != null;
            }
        }
    }

    public static final boolean equalsArrays(Object[] o1, Object[] o2) {
        if (o1 == null && o2 == null) {
            return true;
        } else if (o1 == null && o2 != null || o1 != null && o2 == null) {
            return false;
        } else if (o1.length != o2.length) {
            return false;
        } else {
            // Sorts both caller arrays in place, so element order is ignored and {b, a} equals {a,
            // b}; the elements must be mutually Comparable.
            Arrays.sort(o1);
            Arrays.sort(o2);
            return Arrays.equals(o1, o2);
        }
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this);
    }
}
