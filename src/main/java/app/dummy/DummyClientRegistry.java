package app.dummy;

import com.draronex.diagnostic.framework.BaseMachine;
import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.framework.ClientRecord;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;

import app.quaretro.DummyServiceBase;

/**
 * 记录虚拟服务的客户端接口信息。
 */
public final class DummyClientRegistry
        extends ClientRecord<IDummyClientInterface> {

    // the service the client is registered with
    public DummyServiceBase service;
    // per-client loop and queue, stopped and cleared when the client unregisters
    public BaseMachine machine;
    public BlockingItemQueue queue;

}
