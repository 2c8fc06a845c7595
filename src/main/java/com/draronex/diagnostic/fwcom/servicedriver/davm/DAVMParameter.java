/*
 * Holds one message for the DAVM service and converts it to and from a five-field comma-separated
 * line: appId, type, code, content as hex, and time. toString writes that line and parseFromJson
 * reads it back, so their field order and time pattern must stay in step. The time is parsed with
 * DAVMNotification's shared formatter. Instances come from a Netty Recycler through newInstance
 * and go back to it through recycle.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.CommonUtils;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DAVMParameter implements Serializable {
    private String appId;
    private int messageType;
    private int messageCode;
    /**
     * Raw bytes, carried as a hex string in the text form.
     */
    private byte[] messageContent;
    private Date messageTime;

    public String getAppId() {
        return appId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMParameter> recyclerHandle;

    /**
     * The caller owns the pooled instance and should call recycle when done with it.
     */
    public static DAVMParameter newInstance() {
        return RECYCLER.get();
    }

    public void recycle() {
        // Resets every field so a reused instance carries nothing from its previous message.
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    private static final io.netty.util.Recycler<DAVMParameter> RECYCLER = new Recycler<DAVMParameter>() {
        @Override
        public DAVMParameter newObject(Handle<DAVMParameter> handle) {
            DAVMParameter param = new DAVMParameter();
            param.recyclerHandle = handle;
            return param;
        }
    };

    @Override
    public String toString() {
        // Null or empty content and a null time become empty fields; for example appId "a", type
        // 1, code 2, no content and no time give "a,1,2,,". An appId that contains a comma adds a
        // field, and parseFromJson then rejects the line.
        return String.format(
                Locale.ENGLISH,
                "%s,%d,%d,%s,%s",
                appId,
                messageType,
                messageCode,
                (messageContent == null || messageContent.length == 0)
                        ? ""
                        : CommonUtils.byteArrayToHexString(messageContent),
                (messageTime == null)
                        ? ""
                        : CommonUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss"));
    }

    // 数据包解析
    public static DAVMParameter parseFromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        // split with limit -1 keeps trailing empty strings, so "x,1,2,," yields 5 parts.
        // An empty content or time is kept as an empty field.
        String[] strArray = json.split(",", -1);
        if (strArray == null || strArray.length != 5) return null;
        // Taken from the pool, so whoever receives it should recycle it.
        DAVMParameter param = DAVMParameter.newInstance();
        param.appId = strArray[0];
        // Non-numeric type or code text throws NumberFormatException out of this method.
        param.messageType = Integer.valueOf(strArray[1]);
        param.messageCode = Integer.valueOf(strArray[2]);
        if (TextUtils.isEmpty(strArray[3])) param.messageContent = null;
        else
            param.messageContent = CommonUtils.hexStringToByteArray(strArray[3]);
        // An empty or unparsable time becomes the current time, while empty content stays null.
        if (TextUtils.isEmpty(strArray[4])) {
            param.messageTime = new Date();
        } else {
            try {
                param.messageTime = DAVMNotification.simpleDateFormat.parse(strArray[4]);
            } catch (ParseException e) {
                e.printStackTrace();
                param.messageTime = new Date();
            }
        }
        return param;
    }
}
