package com.draronex.diagnostic.rpc;

/**
 * Callbacks of the RPC system service.
 */
public final class RPCSystemServiceImpl {

    public interface RpcCallback extends RpcChannel.Listener {

        void onMessage(Object message);
    }
}
