/*
 * Reacts to the death of a client's process. When the client's binder dies, binderDied detaches
 * this recipient from that binder and passes the client id to the death action so the client can
 * be dropped. Any failure on that path is logged, not rethrown.
 */
package com.draronex.diagnostic.framework;

import android.os.IBinder;
import android.util.Log;

public final class ClientDeathRecipient implements IBinder.DeathRecipient {

    private static final String TAG = "ClientDeathRecipient";

    public long clientId;

    public Object tag;

    public IClientInterface clientInterface;

    public IClientDeathNotificationAction deathAction;

    public ClientDeathRecipient(long clientId
            , IClientInterface clientInterface
            , IClientDeathNotificationAction callback, Object tag) {
        this.clientInterface = clientInterface;
        this.clientId = clientId;
        this.deathAction = callback;
        this.tag = tag;
    }

    @Override
    public final void binderDied() {
        try {
            Log.i(TAG, "a client is death,will be unregistered");
            // unlink the binder death notification.
            clientInterface.asBinder().unlinkToDeath(this, 0);

            // deathAction may be null; in that case the recipient only unlinks itself.
            if (null != deathAction) {
                deathAction.onClientDeath(clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "a client is death,but unregister it failed," + e.getMessage());
        }
    }
}
