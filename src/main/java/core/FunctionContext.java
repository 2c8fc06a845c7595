package core;

/**
 * Channel id and creation time of a message channel; a session keeps the one of its primary
 * channel.
 */
public final class FunctionContext {

    public final long channelId;
    public final long createdAt;

    public FunctionContext(long channelId) {
        this.channelId = channelId;
        this.createdAt = System.currentTimeMillis();
    }
}
