/*
 * Channel provider for echo routes. Type 0 registers a single "file" RpcChannel, while other types
 * register "tty", "bt" and "http". createRoute returns an EchoRoute tagged 0 for file or 1 for
 * VCI.
 */
package app.echo;

import com.draronex.diagnostic.rpc.RpcChannel;

import app.channel.ChannelBase;
import app.channel.ChannelProvider;
import app.channel.ProviderContext;

import java.util.HashMap;

public final class EchoProvider extends ChannelProvider {

    public final int channelType;

    public EchoProvider(ProviderContext env, int channelType)
    {
        // The name is "vci" only for type 1, so type 2 gets "fs" while still registering the VCI
        // routes.
        super(channelType == 1 ? "vci" : "fs");
        this.channelType = channelType;
    }

    @Override
    public final void registerRoutes(HashMap routes)
    {
        switch (channelType)
        {
            case 0:
                routes.put("file", new RpcChannel("file", provider));/**文件回音*/
                break;
            default:
                routes.put("tty", new RpcChannel("tty", provider));
                routes.put("bt", new RpcChannel("bt", provider));
                routes.put("http", new RpcChannel("http", provider));
        }
    }

    @Override
    public final ChannelBase createRoute()
    {
        switch (channelType)
        {
            case 0:
                return new EchoRoute(this, 0);/**表示文件类型回音*/
        }
        return new EchoRoute(this, 1);/**表示VCI设备的回音*/
    }
}
