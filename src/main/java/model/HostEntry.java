/*
 * Serializable host record. isValid is kept out of fastjson output and passes only when host is
 * non-empty, name is non-null, and type is 1 or 2.
 */
package model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public final class HostEntry implements Serializable {

    public String host;

    public int type;

    public String name;

    @JSONField(serialize = false, deserialize = false)
    public boolean isValid() {
        boolean hasName = name != null && !TextUtils.isEmpty(host);
        boolean hasType = type == 1 || type == 2;
        return hasName && hasType;
    }

}
