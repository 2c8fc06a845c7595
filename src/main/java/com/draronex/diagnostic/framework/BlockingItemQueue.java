package com.draronex.diagnostic.framework;

import com.draronex.settings.ProfileManager;

import device.DeviceChannel;

import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BlockingItemQueue<TQueueItem> {
	public LinkedBlockingDeque<TQueueItem> queue;

	public DeviceChannel channel;
	/**
	 * Created once on first call under this object's lock. getSettings follows the same rule.
	 */
	public final synchronized DeviceChannel getChannel(){
		if(channel == null)
			channel = new DeviceChannel(this);
		return channel;
	}
	
	public ProfileManager settings;
	public final synchronized ProfileManager getSettings(){
		if(settings == null)
			settings = new ProfileManager(this);
		return settings;
	}

	public BlockingItemQueue(){
		this.queue = new LinkedBlockingDeque<TQueueItem>();
		Random rd = new Random((int) System.currentTimeMillis());
		rd.nextInt();
	}

	/**
	 * Clear the queue.
	 */
	public final void clear() {
		this.queue.clear();
	}

	/**
	 * Pull item in queue. Waits up to the given timeout (at least 300
	 * milliseconds) for an item and returns null on timeout or interruption.
	 * 
	 * @param timeoutMilliseconds
	 *            Timeout time interval in milliseconds.
	 */
	public final TQueueItem poll(int timeoutMilliseconds) {
		TQueueItem item;

		waiter = Thread.currentThread();
		try {
			item = this.queue.poll(Math.max(timeoutMilliseconds, 300),
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		} finally {
			waiter = null;
		}

		// The deque rejects null items, so null here means only a timeout or an interruption.
		if (item == null) {
			return null;
		}

		return item;
	}

	/**
	 * Adds an item into the queue without waiting; returns false if it could
	 * not be added.
	 */
	public final boolean offer(TQueueItem item) {
		// The deque's capacity is Integer.MAX_VALUE, so false occurs only at that size. Null items
		// throw.
		return this.queue.offer(item);
	}

	/**
	 * The thread waiting in poll, if any.
	 */
	public volatile Thread waiter;

	/**
	 * Ends a poll that is waiting now, so its caller can see a stop request at once; that poll
	 * returns null as on interruption.
	 */
	public final void wakeUp() {
		Thread thread = waiter;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
