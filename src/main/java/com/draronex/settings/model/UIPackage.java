/*
 * UI package description read from JSON by fastjson, with author, path, dates and a version code
 * and name; isLowVersionNeedsUpgraded compares version names as strings.
 */
package com.draronex.settings.model;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;

public class UIPackage implements Serializable
{
    private String author;
    private Date lastChangeTime;
    private String path;
    private Date publishDate;
    private int versionCode;
    private String versionName;

    /**
     * Empty input and parse errors both give null; the error is logged.
     */
    public static UIPackage fromJSON(String json)
    {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            return JSON.parseObject(json, UIPackage.class);
        }
        catch (Exception ex) {
            Log.e("ProfileParser", "Ui package parse error, " + ex.getMessage());
            return null;
        }
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getLastChangeTime()
    {
        return lastChangeTime;
    }

    public String getPath()
    {
        return path;
    }

    public Date getPublishDate()
    {
        return publishDate;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public String getVersionName()
    {
        return versionName;
    }

    /**
     * Compares the names character by character, with null read as "", so "1.10" counts as lower
     * than "1.9" because '1' comes before '9', and a missing name is lower than any non-empty one.
     */
    public boolean isLowVersionNeedsUpgraded(String another)
    {
        String versionName = this.versionName == null ? "" : this.versionName;
        String anotherVer = another == null ? "" : another;
        // True only when this name sorts strictly before the other, so equal names give false.
        return versionName.compareTo(anotherVer) < 0;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setLastChangeTime(Date lastChangeTime)
    {
        this.lastChangeTime = lastChangeTime;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setPublishDate(Date publishDate)
    {
        this.publishDate = publishDate;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }
}
