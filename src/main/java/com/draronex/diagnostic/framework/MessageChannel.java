package com.draronex.diagnostic.framework;

/**
 * A message queue of one VM session channel: send puts a message in, the reader from getSettings
 * takes it out. The function context is created once on first call, like the queue's channel and
 * settings.
 */
public class MessageChannel<TMessage> extends BlockingItemQueue<TMessage> {

    public long channelId;

    public core.FunctionContext functionContext;

    public MessageChannel(long channelId) {
        this.channelId = channelId;
    }

    public final synchronized core.FunctionContext getFunctionContext() {
        if (functionContext == null)
            functionContext = new core.FunctionContext(channelId);
        return functionContext;
    }

    public final void send(TMessage message) {
        offer(message);
    }

    /**
     * Drops the messages not yet read.
     */
    public final void reset() {
        clear();
    }
}
