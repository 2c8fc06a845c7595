/*
 * Client side of the dummy service: it builds a wrapper that uses this object both as the
 * registered client and as the binding listener, binds during construction, and relays bind,
 * unbind and result events to the caller's IDummyServiceClientNotify. invokeService and unbind act
 * only while bound and the wrapper's connected flag are both true. Every callback into
 * clientNotify is wrapped so that its exceptions are printed and swallowed.
 */
package app.dummy;

import android.content.Context;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceWrapperNotify;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 虚拟服务的客户端。
 */
public class DummyServiceClient extends DummyClientBase implements IDummyServiceWrapperNotify {

    /**
     * 回调客户端的接口。
     */
    public IDummyServiceClientNotify clientNotify;

    /**
     * 内置的虚拟服务包装者。
     */
    public DummyServiceWrapper serviceWrapper;

    /**
     * 是否绑定上。
     */
    public AtomicBoolean bound;

    /**
     * 构造函数。
     * @param context 应用程序上下文。
     * @param clientNotify 回调虚拟服务客户端的接口。
     * @param serviceInterface 虚拟服务的接口。
     * @param name 虚拟服务的客户端名称。
     */
    public DummyServiceClient(final Context context,
                              final IDummyServiceClientNotify clientNotify,
                              final IDummyServiceInterface serviceInterface,
                              final String name) {
        this.name = name;
        this.clientNotify = clientNotify;
        // The wrapper receives this as both client and notify, so its bind and unbind callbacks
        // land in onDummyServiceBound and onDummyServiceUnbound below.
        this.serviceWrapper =
                new DummyServiceWrapper(this, this, serviceInterface);
        // bound must exist before bind(), because a successful bind calls onDummyServiceBound and
        // sets it to true; assigning it afterwards would reset it to false. clientNotify can
        // therefore be called before the constructor returns.
        bound = new AtomicBoolean(false);
        serviceWrapper.bind();
    }

    /**
     * 解绑虚拟服务。
     */
    public final void unbind() {
        if(!bound.get()) {
            return;
        }
        DummyServiceWrapper wrapper = this.serviceWrapper;
        if(wrapper.connected.get()) {
            if(wrapper.serviceInterface != null) {
                try {
                    // Uses the same id as registration; a failed unregister is logged and
                    // unbinding still goes ahead.
                    wrapper.serviceInterface.unregister(wrapper.client.getId());
                } catch(Exception exception) {
                    exception.printStackTrace();
                }
            }

            wrapper.connected.set(false);

            if(wrapper.notify != null) {
                // notify is this client, so this call clears bound and tells clientNotify about
                // the disconnect.
                wrapper.notify.onDummyServiceUnbound(wrapper);
            }
        }
    }

    /**
     * 调用当前的虚拟服务。
     * @param action 动作。
     * @param parameter 参数。
     * @param reserved 保留。
     * @return true表示调用成功，false表示调用失败。
     */
    public final boolean invokeService(final String action,
                                       final Object parameter,
                                       final String reserved) {
        if(!bound.get()) {
            return false;
        }
        boolean result = false;
        DummyServiceWrapper wrapper = this.serviceWrapper;
        if(wrapper.connected.get()) {
            try {
                if(wrapper.serviceInterface != null) {
                    // The result stays false when not bound, not connected, without an interface,
                    // or when the call throws.
                    result = wrapper.serviceInterface.invoke(wrapper.client.getId(),
                            action, parameter, reserved);
                }
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public final void onDummyServiceBound(final DummyServiceWrapper wrapper) {
        bound.set(true);

        if(clientNotify != null) {
            try {
                clientNotify.onDummyServiceConnected(this);
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public final void onDummyServiceUnbound(final DummyServiceWrapper wrapper) {
        bound.set(false);

        if(clientNotify != null) {
            try {
                clientNotify.onDummyServiceDisconnected(this);
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public final void serviceNotify(final Object server,
                                    final String reserved) {
        if(clientNotify != null) {
            try {
                // The cast is inside the try, so a notification of any other type is printed and
                // dropped.
                clientNotify.onDummyServiceResult(this,
                        (ServiceInvokeNotification) server);
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

}
