/*
 * Receives notification strings through the IClientInterface binder stub, unpacks compressed
 * payloads, converts the text with the supplied converter and hands the typed notification to the
 * client. Both collaborators are public fields, so they can be swapped or nulled after
 * construction.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.framework.IClientInterface;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import app.archive.ArchiveUtils;

public class ClientProxy<TData extends ServiceInvokeNotification> extends IClientInterface.Stub {
    public ClientProxy(IClient<TData> client, IServiceInvokeNotificationConverter<TData> converter) {
        this.client = client;
        this.converter = converter;
    }

    public IClient<TData> client;
    public IServiceInvokeNotificationConverter<TData> converter;

    @Override
    public void serviceNotify(String data) {
        // Notifications that arrive while either field is null are dropped silently.
        if (client == null || converter == null) return;
        try{
            //check for compress
            if (!TextUtils.isEmpty(data) && data.startsWith("B64-ZIP:")){
                // substring(8) strips the 8-character prefix, and the rest is Base64-decoded
                // without padding before being decompressed; any failure here ends in the catch
                // below.
                data = ArchiveUtils.decompressForGzip(Base64.decode(data.substring(8), Base64.NO_PADDING));
            }
            TData notification = converter.convertFromJSON(data);
            client.serviceNotify(notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
