/*
 * Carries one notification from the DAVM service and converts it to and from a ';@;'-delimited
 * text form. toCustomizedString appends five fields after the base class's own fields.
 * fromCustomizedString reads them back from the index the base parser returns, so both methods
 * must keep the same field order. toJson returns that delimited text rather than JSON, while
 * parseFromJson uses fastjson bean mapping. Instances can be pooled through a Netty Recycler:
 * newInstance takes one from the pool and onRecycle returns it.
 */
package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.framework.CommonUtils;

import io.netty.util.Recycler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DAVMNotification extends ServiceInvokeNotification {
    private String appId;
    private int messageType;
    private int messageCode;
    private String messageContent;
    private Date messageTime;

    public String getAppId() {
        return appId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public String getMessageContent() {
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

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toCustomizedString() {
        String ntfStr = super.toCustomizedString();
        // If the base class gives nothing, the result is null rather than a string holding only
        // the DAVM fields.
        if (TextUtils.isEmpty(ntfStr)) return null;
        StringBuilder cusStrBuilder = new StringBuilder();
        // fromCustomizedString reads the fields in this order, and messageTime uses the same
        // pattern that simpleDateFormat parses.
        cusStrBuilder
                .append(ntfStr)
                .append(";@;")
                .append(
                        String.format(
                                Locale.ENGLISH,
                                "%s;@;%s;@;%s;@;%s;@;%s",
                                appId,
                                messageType,
                                messageCode,
                                messageContent,
                                CommonUtils.formatDate(messageTime, "yyyy-MM-dd HH:mm:ss")));
        return cusStrBuilder.toString();
    }

    public static DAVMNotification fromCustomizedString(String cusStr) {
        if (TextUtils.isEmpty(cusStr)) return null;
        // Without a limit, split discards trailing empty fields, so every field read below must be
        // present or the indexing throws.
        String[] ntfArray = cusStr.split(";@;");
        DAVMNotification ntf = new DAVMNotification();
        // The base parser fills its own fields and returns the index of the first DAVM field.
        int idx = ServiceInvokeNotification.fromCustomizedString(ntfArray, ntf);
        ntf.appId = ntfArray[idx];
        // Non-numeric type or code text throws NumberFormatException, and this method does not
        // catch it.
        ntf.messageType = Integer.valueOf(ntfArray[++idx]);
        ntf.messageCode = Integer.valueOf(ntfArray[++idx]);
        ntf.messageContent = ntfArray[++idx];
        try {
            // If the time cannot be parsed, it falls back to the current time.
            ntf.messageTime = simpleDateFormat.parse(ntfArray[++idx]);
        } catch (ParseException e) {
            e.printStackTrace();
            ntf.messageTime = new Date();
        }

        return ntf;
    }

    @Override
    public String toJson() {
        // The DAVM client's converter parses this delimited form, not JSON.
        return toCustomizedString();
    }

    public static DAVMNotification parseFromJson(String json) {
        // fastjson fills the fields through the setters, and its annotation keeps recyclerHandle
        // out.
        return JSON.parseObject(json, DAVMNotification.class);
    }

    @JSONField(serialize = false, deserialize = false)
    private Recycler.Handle<DAVMNotification> recyclerHandle;
    /**
     * DAVMParameter.parseFromJson also uses this formatter for its time field.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static DAVMNotification newInstance() {
        // A pooled instance carries a handle that lets onRecycle return it; an instance made with
        // the constructor has no handle and is never pooled.
        return RECYCLER.get();
    }

    @Override
    public void onRecycle() {
        // Clears the five DAVM fields so a reused instance starts empty; base-class fields are not
        // reset here.
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        if (recyclerHandle != null) {
            recyclerHandle.recycle(this);
        }
    }

    /**
     * Each object the pool creates keeps its handle so it can later be returned.
     */
    private static final io.netty.util.Recycler<DAVMNotification> RECYCLER = new Recycler<DAVMNotification>() {
        @Override
        public DAVMNotification newObject(Handle<DAVMNotification> handle) {
            DAVMNotification ntf = new DAVMNotification();
            ntf.recyclerHandle = handle;
            return ntf;
        }
    };
}
