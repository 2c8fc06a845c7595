/*
 * Extended-function entry made of a code plus a param. Two entries are equal when both strings
 * match, and fresh instances are equal because both default to empty; compareTo always returns 0.
 */
package com.draronex.settings.model.X2;

import android.text.TextUtils;

import java.io.Serializable;

public class Function implements Serializable, Comparable {
    public String code = "";
    public String param = "";

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj instanceof Function) {
            Function temp = (Function) obj;
            
            eq = TextUtils.equals(this.code, temp.code) && TextUtils.equals(this.param, temp.param);
        }
        return eq;
    }

    @Override
    public int compareTo(Object obj) {
        return 0;
    }
}
