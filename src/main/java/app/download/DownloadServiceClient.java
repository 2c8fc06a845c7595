/*
 * Adds only a fixed name to DummyServiceClient: the constructor passes its context, notify
 * callback and service to the parent unchanged, with DEFAULT_NAME as the fourth argument.
 */
package app.download;

import android.content.Context;

import app.dummy.DummyServiceClient;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;

public final class DownloadServiceClient extends DummyServiceClient
{//Class
    public static final String DEFAULT_NAME = "DownloadServiceClient";

    public DownloadServiceClient(Context context, IDummyServiceClientNotify notify, IDummyServiceInterface service)
    {//Constructor
        super(context, notify, service, DEFAULT_NAME);
    }//Constructor
}//Class
