/*
 * Serializable record of one business data item that fastjson maps to the JSON fields data, key,
 * business and isAccount; computeKey turns its type, key and account flag into one hash.
 */
package app.quaretro;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import app.archive.FileUtils;

import java.io.Serializable;
import java.util.Locale;

public final class BizDataEntry implements Serializable {
    @JSONField(name = "data")
    public String bizData;
    @JSONField(name = "key")
    public String bizKey;
    @JSONField(name = "business")
    public String bizType;
    @JSONField(name = "isAccount")
    public boolean isAccountData;

    /**
     * Left out of JSON both ways. A null or empty type or key counts as empty text and the flag
     * adds 1 or 0, so type A with no key and account data gives A1 to the MD5 helper.
     */
    @JSONField(deserialize = false, serialize = false)
    public final String computeKey() {
        return FileUtils.getMD5FromString(String.format(Locale.ENGLISH, "%s%s%s", TextUtils.isEmpty(this.bizType) ? "" : this.bizType, !TextUtils.isEmpty(this.bizKey) ? this.bizKey : "", this.isAccountData ? "1" : "0"));
    }
}
