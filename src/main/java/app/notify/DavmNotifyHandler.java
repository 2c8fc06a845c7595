/*
 * Turns one diagnostic message into a DummyDAVMNotification and sends it through the client
 * reachable from the event's session. It then calls the export hook and recycles the notification.
 * Both the message and the event source are cast, so anything other than a DiagMessage and a
 * BaseSession fails with ClassCastException.
 */
package app.notify;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import core.BaseMessage;
import core.DiagMessage;

import app.zaldalin.BaseSession;
import app.zaldalin.ResponseCallback;

import event.NotifyEvent;

import java.util.Date;

public final class DavmNotifyHandler implements ResponseCallback
{
    @Override
    public final void onMessage(NotifyEvent event, BaseMessage baseMessage)
    {
        DiagMessage message = (DiagMessage) baseMessage;
        DummyDAVMNotification notify = DummyDAVMNotification.newInstance();
        notify.setAppId(((BaseSession) event.source).config.getApplicationId());
        notify.setMessageCode(message.code);
        // Content is copied only when the length field is non-zero and the array is non-null and
        // non-empty; otherwise it is set to null explicitly.
        if (message.length != 0 && message.content != null && message.content.length > 0)
            notify.setMessageContent(message.content);
        else
            notify.setMessageContent(null);
        notify.setMessageTime(new Date());
        notify.setMessageType(message.type);
        ((BaseSession) event.source).registry.client.serviceNotify(notify, notify.getClass().getSimpleName());
        MyExport.shareAfterDiagUpdate();
        // Recycling comes last, after serviceNotify and the export call, so the notification is
        // not touched again here.
        notify.recycle();
    }
}
