/*
 * Echo handler for a channel pipeline whose behaviour is chosen by channelType: 0 means a file
 * channel, and any other value a VCI channel. The lifecycle callbacks only log and call into the
 * context. Incoming file data is logged as UTF-8 text and dispatched onward, while VCI messages
 * are handed to the RPC callback reached through the context's handler chain. Outgoing writes are
 * forwarded unchanged in both modes.
 */
package app.echo;

import android.util.Log;

import com.draronex.diagnostic.rpc.RPCSystemServiceImpl;
import com.draronex.diagnostic.rpc.RpcChannel;
import com.draronex.settings.ProfileManager;

import app.channel.ChannelContext;
import app.channel.EventListener;
import app.channel.EventSource;
import app.vin.VehicleDbHandlerContext;

import io.netty.buffer.ByteBuf;

public final class EchoHandler implements EventListener, EventSource
{
    public final int channelType;

    public EchoHandler(int channelType)
    {
        this.channelType = channelType;
    }

    @Override
    public final void activate(VehicleDbHandlerContext context)
    {
        switch (channelType)
        {
            case 0:
            {
                Log.i("FileEchoHander", "file channel opened.");
                context.deactivate();
            }
            break;
            default:
            {
                Log.i("VCIEchoHandler", "channel opened.");
                context.deactivate();
            }
        }
    }

    @Override
    public final void deactivate(VehicleDbHandlerContext context)
    {
        switch (channelType)
        {
            case 0:
            {
                Log.i("FileEchoHander", "file channel closed.");
                context.activate();
            }
            break;
            default:
            {
                Log.i("VCIEchoHandler", "channel closed.");
                context.activate();
            }
        }
    }

    @Override
    public final void onEvent(VehicleDbHandlerContext context, Object msg)
    {
        switch (channelType)
        {
            case 0:
            {
                ByteBuf buffer = (ByteBuf) msg;
                try {
                    // Reader and writer indexes are marked and restored around the logging, so the
                    // buffer is dispatched with the indexes it arrived with.
                    buffer.markReaderIndex();
                    buffer.markWriterIndex();
                    // Reads the backing array directly; any exception here is only printed, and
                    // the dispatch below still runs.
                    String str = new String(buffer.array(), buffer.readerIndex(), buffer.readableBytes(), "UTF-8");
                    buffer.resetReaderIndex();
                    buffer.resetWriterIndex();
                    Log.i("FileEchoHander", "read data from file:" + str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.dispatch(msg);
            }
            break;
            default:
            {
                Log.i("VCIEchoHandler", "read a message");
                // The message reaches the RPC layer via context.handler, then its owner's handler,
                // then that manager's cache.
                ChannelContext channelContext = (ChannelContext)context.handler;
                ProfileManager manager = (ProfileManager) channelContext.owner.handler;
                RpcChannel channel = (RpcChannel)manager.cache;
                // Without a channel or a listener, the message is dropped.
                if (null != channel)
                {
                    RpcChannel.Listener listener = channel.listener;
                    if (null != listener)
                    {
                        // Exceptions from the callback are printed and not passed up the pipeline.
                        try
                        {
                            ((RPCSystemServiceImpl.RpcCallback) listener).onMessage(msg);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void handleEvent(VehicleDbHandlerContext context, Object msg)
    {
        switch (channelType)
        {
            case 0:
            {
                Log.i("FileEchoHander", "write data into file.");
                context.handleWrite(msg);
            }
            break;
            default:
            {
                Log.i("VCIEchoHandler", "write a message");
                // Both modes forward writes the same way; only the log text differs.
                context.handleWrite(msg);
            }
        }
    }
}
