package device;

import com.draronex.diagnostic.framework.BlockingItemQueue;

/**
 * Writing end of a BlockingItemQueue; its reading end is the queue's ProfileManager.
 */
public final class DeviceChannel {

    public final BlockingItemQueue queue;

    public DeviceChannel(BlockingItemQueue queue) {
        this.queue = queue;
    }

    public final boolean offer(Object item) {
        return queue.offer(item);
    }

    public final boolean write(Object message) {
        return queue.offer(message);
    }
}
