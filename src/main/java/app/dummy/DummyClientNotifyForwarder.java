/*
 * Registered with the service in place of the real client, it relays each notification to that
 * client and drops it when the client is null.
 */
package app.dummy;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;

/**
 * 转换客户端的通知的实现。
 */
public final class DummyClientNotifyForwarder
        implements IDummyClientInterface {

    /**
     * 真实客户端的通知接口。
     */
    public IDummyClient client;

    /**
     * 构造函数。
     * @param client 真实客户端的通知接口。
     */
    public DummyClientNotifyForwarder(final IDummyClient client) {
        this.client = client;
    }

    @Override
    public final void serviceNotify(final Object notification,
                                    final String reserved) {
        if(client == null) {
            return;
        }

        // Exceptions from the client are printed and swallowed, so they never reach the caller of
        // serviceNotify.
        try {
            client.serviceNotify(notification, reserved);
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

}
