/*
 * Base class for the result of a service invocation. It carries the client id, invoke id and
 * service name, a canceled flag, and an error flag with code and text. Instances can be written as
 * JSON through fastjson, or as a seven-field string joined by ;@;, which fromCustomizedString
 * reads back in the same order. recycle resets every base field, with clientId set to -1, and then
 * calls the subclass's onRecycle.
 */
package com.draronex.diagnostic.framework;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base notification of a service invocation.
 */
public abstract class ServiceInvokeNotification implements Serializable {

    /**
     * ClientId
     */
    private long clientId;

    /**
     * ID
     */
    private String invokeId;

    private String serviceName;

    /**
     * 执行状态
     */
    private boolean canceled;

    /**
     * 执行是否出错
     */
    private boolean hasError;

    /**
     * 出错代码
     */
    private int errorCode;

    /**
     * 错误详细信息
     */
    private String errorText;

    /**
     * Contains no regex metacharacters, so it can be passed to String.split unchanged.
     */
    public static final String CUSTOMIZED_SPLIT_STRING = ";@;";

    /**
     * Fills the notification from the split items of a customized string.
     *
     * @param items split items
     * @param notification notification to fill
     * @return number of items consumed
     */
    public static int fromCustomizedString(String[] items, ServiceInvokeNotification notification) {
        // items must follow toCustomizedString order: clientId, serviceName, invokeId, canceled,
        // hasError, errorCode, errorText. A flag is true only for the text 1. Fewer than seven
        // items throws ArrayIndexOutOfBoundsException, and a non-numeric id or code throws
        // NumberFormatException. Items from index 7 onward are left to the caller.
        notification.clientId = Long.valueOf(items[0]);
        notification.serviceName = items[1];
        notification.invokeId = items[2];
        notification.canceled = items[3].equals("1");
        notification.hasError = items[4].equals("1");
        notification.errorCode = Integer.valueOf(items[5]);
        notification.errorText = items[6];
        return 7;
    }

    public long getClientId() {
        return clientId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return boolean
     */
    public boolean isCanceled() {
        return canceled;
    }

    public boolean isHasError() {
        return hasError;
    }

    public abstract void onRecycle();

    public void recycle() {
        // The base fields are cleared before onRecycle runs, so the subclass hook sees a reset
        // base.
        this.clientId = -1;
        this.serviceName = null;
        this.invokeId = null;
        this.canceled = false;
        this.hasError = false;
        this.errorCode = 0;
        this.errorText = null;
        this.onRecycle();
    }

    /**
     * @param canceled canceled
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * @param clientId ClientId
     */
    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    /**
     * @param errorCode 出错代码
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @param errorText 错
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * @param hasError 执行是否出错
     */
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    /**
     * @param invokeId invokeId
     */
    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String toCustomizedString() {
        // A null text field is printed as null, which fromCustomizedString reads back as the
        // four-letter string rather than a null reference.
        return String.format(Locale.ENGLISH, "%s;@;%s;@;%s;@;%s;@;%s;@;%s;@;%s", clientId, serviceName, invokeId, canceled ? "1" : "0", hasError ? "1" : "0", errorCode, errorText);
    }

    public String toJson() {
        // fastjson serializes through the public getters, so any getters a subclass adds appear
        // alongside the base properties.
        return JSON.toJSONString(this);
    }

    @Override
    public String toString() {
        return this.toJson();
    }
}
