/*
 * A serializable package record whose public fields round-trip through fastjson. toString writes
 * the whole object as JSON, and fromString parses such text back into a new instance.
 */
package rennemex;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;

public final class PackageInfo2 implements Serializable
{
    public Date AddTime;
    public String CodeNo;
    public String DestVersion;
    public String FileName;
    public String FilePath;
    public String Version;
    public String LanguageCode;
    public String CategoryName;
    public String ProductSN;
    public String ProductSNFixed;
    public Integer CCID;
    public Integer CID;
    public Integer SNID;
    public Integer TypeId;
    public String SelName;
    public String[] IncVersions;
    public boolean partialUpdate;
    public boolean installLocal;
    public String originVersion;
    public String ProKeyword;

    @Override
    public final String toString()
    {
        // The record serializes itself, so logging or storing it gives text that fromString
        // accepts.
        return JSON.toJSONString(this);
    }

    public static PackageInfo2 fromString(String content)
    {
        // Null and empty input both return null before fastjson is called, so callers must handle
        // a null result.
        if (TextUtils.isEmpty(content))
        {
            return null;
        }

        // Text that is not valid JSON makes fastjson throw instead of returning null.
        return JSON.parseObject(content, PackageInfo2.class);
    }
}
