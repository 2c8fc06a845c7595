/*
 * A callback that takes one item of type TQueueItem per accept call.
 */
package app.context;

public interface QueueConsumer<TQueueItem> {
    void accept(TQueueItem item);
}
