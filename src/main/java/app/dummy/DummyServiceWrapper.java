/*
 * Holds one client, its service interface and a forwarder, and registers the client with the
 * service through bind. connected records a successful registration; bind does nothing more once
 * connected, and on success the notify callback is told about the binding.
 */
package app.dummy;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceWrapperNotify;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 持有虚拟服务和客户的内置类。
 */
public final class DummyServiceWrapper {

    /**
     * 虚拟服务的注册绑定者。
     */
    public IDummyClient client;

    /**
     * 接收注册绑定通知的接口。
     */
    public IDummyServiceWrapperNotify notify;

    /**
     * 当前虚拟服务接口。
     */
    public IDummyServiceInterface serviceInterface;

    /**
     * 中转虚拟服务对虚拟服务客户端的通知。
     */
    public DummyClientNotifyForwarder forwarder;

    /**
     * 是否连接上。
     */
    public AtomicBoolean connected;

    /**
     * 构造函数。
     * @param client 客户端。
     * @param notify 服务包装者通知虚拟客户端的通知接口。
     * @param serviceInterface 服务接口。
     */
    public DummyServiceWrapper(final IDummyClient client,
                               final IDummyServiceWrapperNotify notify,
                               final IDummyServiceInterface serviceInterface) {
        this.client = client;
        this.notify = notify;
        this.connected = new AtomicBoolean(false);
        // Built from this.client, so it must follow the assignment above.
        forwarder = new DummyClientNotifyForwarder(this.client);
        this.serviceInterface = serviceInterface;
    }

    /**
     * 绑定上。
     * @return true表示绑定上，false表示没有绑定上。
     */
    public final boolean bind() {
        // When already connected, it returns true without registering a second time.
        if(connected.get()) {
            return true;
        }

        boolean registerOk = false;

        try {
            // A null serviceInterface or a throwing register call counts as failure and leaves
            // connected false.
            registerOk = serviceInterface.register(client.getId(),
                    client.getNotifyAction(), forwarder);
        } catch(Exception exception) {
            exception.printStackTrace();
        }

        if(registerOk) {
            // Set before the callback so that code run from onDummyServiceBound can already invoke
            // the service.
            connected.set(true);

            if(notify != null) {
                notify.onDummyServiceBound(this);
            }

            return true;
        }

        return false;
    }

}
