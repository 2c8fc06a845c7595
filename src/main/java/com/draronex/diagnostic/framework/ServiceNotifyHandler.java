package com.draronex.diagnostic.framework;

import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import app.archive.ArchiveUtils;

/**
 * the handler for the service client.
 * <br/>
 * 处理某个注册APP的通知：接收服务发送的应答数据，推送给APP
 *
 */
public final class ServiceNotifyHandler extends ScheduleMachine
        implements IClientResource {

    public InterfaceClientRecord clientRecord;

    /**
     * Posting what 1987 starts the polling loop, and every later step reposts the same code.
     */
    public ServiceNotifyHandler(InterfaceClientRecord client) {

        this.clientRecord = client;
        start();
        try {
            getScheduleHandler().sendEmptyMessage(1987);
        } catch (Exception e) {
            // there is no exception here.
        } // end catch
    }

    @Override
    public final long getClientId() {
        return clientRecord.clientId;
    }

    @Override
    public final void setClientId(long clientId) {
        // not impl.
    }

    @Override
    public final void handleMessage(Message msg) {
        if (!isRunning()) {
            return;
        }

        // Each message sends at most one notification. An empty queue is polled again after 10 ms,
        // otherwise the next poll is immediate. Once isRunning is false, nothing is reposted and
        // the loop ends.
        DelayedServiceInvokeNotification notifications = clientRecord.resource;
        ServiceInvokeNotification notification = notifications.poll(0);
        if (notification == null) {
            try {
                // slow down.
                getScheduleHandler().sendEmptyMessageDelayed(
                        1987, 10);
            } catch (Exception e) {
                // there is no exception here.
            } // end catch

        } else {
            // handle service answer to the client application.
            sendNotification(clientRecord, notification);

            try {
                // schedule the next notification.
                getScheduleHandler().sendEmptyMessage(1987);
            } catch (Exception e) {
                // there is no exception here.
            } // end catch

        } // end if
    }

    /**
     * Queues the notification for this client; the loop above delivers it in turn.
     */
    public final void dispatch(ServiceInvokeNotification notification) {
        clientRecord.resource.post(notification);
    }

    /**
     * Payloads over 4096 characters are gzipped, Base64-encoded without padding and prefixed
     * "B64-ZIP:", so the receiver must check for that prefix. The notification is recycled only
     * after delivery succeeds.
     */
    public final void sendNotification(InterfaceClientRecord appRec, ServiceInvokeNotification notification) {
        try {
            String noStr = notification.toJson();
            if (noStr.length() > 4096) {
                // compress to send for big answer.
                noStr = "B64-ZIP:" + Base64.encodeToString(ArchiveUtils.compressForGzip(noStr), Base64.NO_PADDING);
            } // end if
            appRec.client.serviceNotify(noStr);
            notification.recycle();
        } catch (RemoteException e) {
            e.printStackTrace();
        } // end catch
    }
}
