/*
 * A pooled notification whose instances come from a netty Recycler instead of being built
 * directly. newInstance takes an object from the pool. The setters fill the fields, toJson renders
 * it through the superclass, and onRecycle clears every field and hands the object back to the
 * pool. Callers must not touch an instance after calling onRecycle, because the pool can give it
 * out again.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import io.netty.util.Recycler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DummyDAVMNotification extends ServiceInvokeNotification {
    /**
     * Builds fresh instances only when the pool is empty, and stores the handle each one later
     * needs to return itself.
     */
    private static final Recycler<DummyDAVMNotification> RECYCLER = new Recycler<DummyDAVMNotification>() {
        @Override
        public final DummyDAVMNotification newObject(Recycler.Handle handle) {
            final DummyDAVMNotification inst = new DummyDAVMNotification();
            inst.recyclerHandle = handle;
            return inst;
        }
    };

    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String appId;
    private int messageCode;
    private Object messageContent;
    private Date messageTime;
    private int messageType;
    /**
     * Kept out of JSON in both directions, so the pool handle never appears in output or gets
     * overwritten by parsing.
     */
    @JSONField(deserialize = false, serialize = false)
    private Recycler.Handle<DummyDAVMNotification> recyclerHandle;

    public static DummyDAVMNotification newInstance() {
        return RECYCLER.get();
    }

    /**
     * Parses into DAVMNotification, a different type from this class, and does not go through the
     * pool.
     */
    public static DAVMNotification parseFromJson(String msg) {
        return JSON.parseObject(msg, DAVMNotification.class);
    }

    public String getAppId() { return appId; }

    public int getMessageCode() { return messageCode; }

    public Object getMessageContent() { return messageContent; }

    public Date getMessageTime() { return messageTime; }

    public int getMessageType() { return messageType; }

    @Override
    public void onRecycle() {
        // Resets every field to its default before pooling, so a reused instance carries no old
        // message. An instance with no handle, such as one built outside the Recycler, is only
        // cleared.
        appId = null;
        messageType = 0;
        messageCode = 0;
        messageContent = null;
        messageTime = null;
        if (this.recyclerHandle != null)
            this.recyclerHandle.recycle(this);
    }

    public void setAppId(String appId) { this.appId = appId; }

    public void setMessageCode(int messageCode) { this.messageCode = messageCode; }

    public void setMessageContent(Object messageContent) { this.messageContent = messageContent; }

    public void setMessageTime(Date messageTime) { this.messageTime = messageTime; }

    public void setMessageType(int messageType) { this.messageType = messageType; }

    @Override
    public String toJson() {
        return toCustomizedString();
    }
}
