package app.dummy;

import com.draronex.diagnostic.framework.ClientRecord;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyClientInterface;

/**
 * 记录虚拟服务的客户端接口信息。
 */
public final class DummyClientRegistry
        extends ClientRecord<IDummyClientInterface> {


}
