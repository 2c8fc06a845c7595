/*
 * Carries who asked for an install or uninstall through the package installer. build records the
 * service name, client id and invoke id, and can decode a Base64 partner package into a
 * PackageInfo2. toString turns the state into a JSON string that travels as the installer
 * request's user state. fromString turns the string returned with the installer's completion event
 * back into an object, so the result can be routed to the right client and call.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import rennemex.PackageInfo2;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.CommonUtils;

public class InstallerUserState {

    private String invokeId;
    private String serviceName;
    private long clientId;
    private PackageInfo2 remotePackageInfo;

    public long getClientId() {
        return clientId;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public PackageInfo2 getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public void setRemotePackageInfo(PackageInfo2 remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * An empty partner string, or one that decodes to empty text, leaves remotePackageInfo null.
     */
    public static InstallerUserState build(String service, long clientId, String invokeId, String partnerRemotePackage) {
        InstallerUserState state = new InstallerUserState();
        state.setClientId(clientId);
        state.setServiceName(service);
        state.setInvokeId(invokeId);

        if (!TextUtils.isEmpty(partnerRemotePackage)) {
            // The partner package arrives Base64-encoded and holds JSON for PackageInfo2.
            String json = CommonUtils.stringFromBase64(partnerRemotePackage);

            if (!TextUtils.isEmpty(json)) {
                state.setRemotePackageInfo(PackageInfo2.fromString(json));
            }
        }

        return state;
    }

    /**
     * fastjson fills the fields through the setters, so this reads back exactly what toString
     * wrote.
     */
    public static InstallerUserState fromString(String data) {
        return JSON.parseObject(data, InstallerUserState.class);
    }

    @Override
    public String toString() {
        // fastjson serialises through the getters, so clientId, invokeId, serviceName and
        // remotePackageInfo are all included in the string.
        return JSON.toJSONString(this);
    }
}
