/*
 * Fixed client identity for the dummy service: every instance reports id 0 and a null notify
 * action, so only the public name field differs between clients.
 */
package app.dummy;

import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClient;

/**
 * 虚拟客户端的基类。
 */
public abstract class DummyClientBase implements IDummyClient {

    /**
     * 当前虚拟服务的客户端名称。
     */
    public String name;

    @Override
    public final long getId() {
        return 0;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getNotifyAction() {
        return null;
    }

}
