/*
 * Holds a vehicle identification number and a log path, sent between processes as a Parcel of two
 * strings and turned into bytes as text. str2Bytes encodes the toString form. bytes2String reads a
 * JSON object back into this same instance, setting each field to an empty string when its key is
 * missing or the bytes do not parse.
 */
package com.draronex.diagnostic.davm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;

/**
 * 带车识别码的对象，实现Parcelable
 */

public class VMVinScanerEntity implements Parcelable {
    private String vin;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    private String vinLogPath;

    public String getVinLogPath() {
        return vinLogPath;
    }

    public void setVinLogPath(String vinLogPath) {
        this.vinLogPath = vinLogPath;
    }

    @Override
    public String toString() {
        // Keys are unquoted and values use single quotes, for example {vin:'ABC',
        // vinLogPath:'/x'}.
        return "{" +
                "vin:'" + vin + '\'' +
                ", vinLogPath:'" + vinLogPath + '\'' +
                '}';
    }

    public VMVinScanerEntity() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, which reads vin and then vinLogPath.
        dest.writeString(vin);
        dest.writeString(vinLogPath);
    }

    public VMVinScanerEntity(Parcel in) {
        this.vin = in.readString();
        this.vinLogPath = in.readString();
    }

    public static final Parcelable.Creator<VMVinScanerEntity> CREATOR = new Parcelable.Creator<VMVinScanerEntity>() {
        public VMVinScanerEntity createFromParcel(Parcel in) {
            return new VMVinScanerEntity(in);
        }

        public VMVinScanerEntity[] newArray(int size) {
            return new VMVinScanerEntity[size];
        }
    };

    /**
     * 转字节数组
     */
    public byte[] str2Bytes() {
        try {
            return toString().getBytes(Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure an empty array is returned rather than null.
            return new byte[0];
        }
    }

    public byte[] getBytesVin() {
        // Requires vin to be set; it is encoded with the platform default charset.
        return getVin().getBytes(Charset.defaultCharset());
    }

    /**
     * 从JSON字节数组读取字段
     */
    public VMVinScanerEntity bytes2String(byte[] bytes) {
        // Decodes with the default charset, the same one both encoders above use.
        String extra = new String(bytes);
        Log.e("VMVinScanerEntity", "bytes2String: " + extra);
        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(extra);
        } catch (Exception e) {
            // A parse failure is only logged; jsonObject stays null and both fields become empty
            // below.
            Log.e("VMVinScanerEntity", e.getMessage());
        }
        if (jsonObject != null && jsonObject.containsKey("vin")) {
            setVin(jsonObject.getString("vin"));
        } else setVin("");

        if (jsonObject != null && jsonObject.containsKey("vinLogPath")) {
            setVinLogPath(jsonObject.getString("vinLogPath"));
        } else setVinLogPath("");

        // Returns this instance, so the call can be chained after construction.
        return this;
    }
}
