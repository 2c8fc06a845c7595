package com.draronex.diagnostic.framework;

/**
 * A blocking queue tagged with its owner's client id, which setClientId may reassign.
 */
public class QueueClientResource<TQueueItem> extends BlockingItemQueue<TQueueItem> implements IClientResource {

    public long clientId;

    public QueueClientResource(long clientId) {
        this.clientId = clientId;
    }

    @Override
    public final long getClientId() {
        return clientId;
    }

    @Override
    public final void setClientId(long clientId) {
        this.clientId = clientId;
    }

    /**
     * The queue itself is the resource a session reads from.
     */
    public final QueueClientResource<TQueueItem> getResource() {
        return this;
    }

    public final void post(TQueueItem item) {
        offer(item);
    }

    /**
     * Drops the items not yet taken.
     */
    public final void reset() {
        clear();
    }
}
