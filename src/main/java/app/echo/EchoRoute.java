/*
 * Route that records the echo type it is given: EchoProvider passes 0 for file and 1 for VCI.
 */
package app.echo;

import app.channel.ChannelBase;
import app.channel.ChannelProvider;

public final class EchoRoute extends ChannelBase {
    public final int channelType;
    public EchoRoute(ChannelProvider provider, int channelType)
    {
        super();
        this.channelType = channelType;
    }
}
