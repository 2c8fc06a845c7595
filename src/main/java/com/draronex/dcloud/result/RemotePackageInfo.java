/*
 * Describes a downloadable software package as public fields that JSON maps onto, and is
 * Serializable so instances can be passed whole. toJsonString and toString both render the full
 * object through JsonUtil, while toShortString renders only a summary. The private checkParam
 * overloads normalize single values: strings become quoted text, arrays become a bracketed list,
 * and null numbers, dates and flags become fixed defaults.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import json.JsonUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class RemotePackageInfo implements Serializable {

    /// <summary>
    /// 唯一编号
    /// </summary>
    public String CodeNo;

    /// <summary>
    /// 产品型号编号
    /// </summary>
    public String ProductSN;

    /// <summary>
    /// 产品型号代号
    /// </summary>
    public String ProKeyword;

    /// <summary>
    /// 大软件包分类ID
    /// </summary>
    public Integer CID;

    /// <summary>
    /// 大软件包名称
    /// </summary>
    public String CategoryName;

    /// <summary>
    /// 子软件包分类ID
    /// </summary>
    public Integer CCID;

    /// <summary>
    /// 子软件包名称
    /// </summary>
    public String SelName;

    /// <summary>
    /// 支持的语言国家代码
    /// </summary>
    public String LanguageCode;

    /// <summary>
    /// 软件包文件路径
    /// </summary>
    public String FilePath;

    /// <summary>
    /// 软件包文件名
    /// </summary>
    public String FileName;

    /// <summary>
    /// 软件包描述
    /// </summary>
    public String[] Desc;

    /// <summary>
    /// 版本号描述
    /// </summary>
    public String Version;

    /// <summary>
    /// 软件包文件大小
    /// </summary>
    public Long Size;

    /// <summary>
    /// 软件包MD5编码
    /// </summary>
    public String MD5;

    /// <summary>
    /// 增量软件包版本号
    /// </summary>
    public String[] IncVersions;

    /// <summary>
    /// 子软件包链接编号
    /// </summary>
    public Integer SNID;

    /// <summary>
    /// 文件创始时间
    /// </summary>
    public Date AddTime;

    /// <summary>
    /// 所属升级组
    /// </summary>
    public Integer TypeId;

    /// <summary>
    /// 是否验证
    /// </summary>
    public Boolean IsCheck;

    /// <summary>
    /// 格式化产品型号 ProductSN
    /// </summary>
    public String ProductSNFixed;

    /// <summary>
    /// 订阅的截止时间
    /// </summary>
    public Date Deadline;

    public String OriginalCodeNo;

    public String toJsonString() {
        return JsonUtil.toJSONString(this);
    }

    /**
     * Copies CodeNo, SelName, Version, AddTime, Size, Desc and IncVersions into a map and
     * serializes that map, leaving out every other field.
     */
    public String toShortString() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("CodeNo", CodeNo);
        data.put("SelName", SelName);
        data.put("Version", Version);
        data.put("AddTime", AddTime);
        data.put("Size", Size);
        data.put("Desc", Desc);
        data.put("IncVersions", IncVersions);
        return JsonUtil.toJSONString(data);
    }


    /**
     * Wraps a value in double quotes, so abc becomes "abc"; null and empty input both give a pair
     * of empty quotes.
     */
    private String checkParam(String param) {
        return TextUtils.isEmpty(param) ? "\"\"" : "\"" + param + "\"";
    }

    /**
     * Builds a JSON-style list by hand: {"a","b"} gives ["a","b"], while null or an empty array
     * gives [].
     */
    private String checkParam(String[] param) {
        StringBuilder builder = new StringBuilder("[");
        if (param != null && param.length != 0) {
            for (int i = 0; i < param.length; i++) {
                builder.append("\"");
                builder.append(param[i]);
                builder.append("\"");
                builder.append(",");
            }
            // Drops the comma after the last element. This runs only when something was appended,
            // so the opening bracket is never removed.
            builder.replace(builder.length() - 1, builder.length(), "");
        }

        builder.append("]");
        String result = builder.toString();
        // The string has already been taken, so clearing the builder does not change the returned
        // value.
        builder.delete(0, builder.length());
        return result;
    }

    /**
     * Null becomes 0; otherwise the boxed value is unboxed.
     */
    private int checkParam(Integer param) {
        if (param == null) {
            return 0;
        }

        return param.intValue();
    }

    /**
     * Null falls back to the current time in epoch milliseconds rather than 0, so a missing date
     * reads as now.
     */
    private long checkParam(Date param) {
        if (param == null) {
            return System.currentTimeMillis();
        }
        return param.getTime();
    }

    /**
     * Null counts as false.
     */
    private boolean checkParam(Boolean param) {
        return param != null && param.booleanValue();
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this);
    }

}
