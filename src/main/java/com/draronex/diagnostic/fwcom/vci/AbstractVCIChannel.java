/*
 * Base class for VCI channels. It holds a channel's open flag, name, type and connection time, and
 * runs the open and close lifecycle around the subclass hooks doOpen and doClose. open sets the
 * flag before doOpen and clears it again if doOpen throws. close clears the flag before doClose
 * and notifies listeners even when doClose fails. The state listener list is guarded by
 * listenerLock, and both notify methods iterate over a copy of it.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractVCIChannel implements IVCIChannel{

    /**
     * 通道对应的名称
     */
    public String name;
    /**
     * 通道标志符
     */
    public int index;
    /**
     * 通道连接时间
     */
    public Date establishTime;
    /**
     * 是否通道
     */
    public AtomicBoolean opened = new AtomicBoolean(false);
    /**
     * 通道类型
     */
    public int channelType = IVCIChannel.CHANNEL_TYPE_UNKNOWN;

    public Context context;

    /**
     * 状态监听器
     */
    public ArrayList<IVCIChannelStateListener> stateListeners;
    /**
     * Guards every access to stateListeners.
     */
    public Object listenerLock;

    public AbstractVCIChannel(Context context) {
        this.context = context;

        stateListeners = new ArrayList<>();
        listenerLock = new Object();
    }

    /**
     * Any exception thrown here is swallowed by close, and listeners are still told the channel
     * closed.
     */
    public abstract void doClose();

    /**
     * Signals failure by throwing, which makes open return false and resets the open flag.
     */
    public abstract void doOpen();

    @Override
    public boolean isAvailable(boolean hasSure) {
        return isOpened();
    }

    @Override
    public final void addStateListener(IVCIChannelStateListener listener) {
        synchronized (listenerLock) {
            // Duplicates are dropped by equals, so re-registering on every detection pass is
            // harmless.
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    @Override
    public final void close() {
        // Only an open channel is closed, so a second close call does nothing and sends no second
        // notification.
        if (this.opened.get()) {
            opened.set(false);

            try {
                doClose();
            } catch (Exception e) {
                // 关闭失败时忽略
            } finally {
                // Runs even when doClose throws; the null argument leaves info.error null for
                // listeners.
                notifyClosed(null);
            }
        }
    }

    @Override
    public final int getChannelType() {
        return channelType;
    }

    @Override
    public final Date getEstablishTime() {
        return establishTime;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isOpened() {
        return opened.get();
    }

    /**
     * Clears the flag without calling doClose or notifying listeners, so a later close() call also
     * becomes a no-op.
     */
    public final void markClosed() {
        opened.set(false);
    }

    @Override
    public final boolean open() {
        if (this.opened.get()) return true;

        // Setting the flag before doOpen also makes a concurrent open() return true early.
        opened.set(true);

        try {
            doOpen();

            // The time is updated only on success; a failed open keeps the previous value.
            establishTime = new Date();

            notifyOpened();

            return true;
        } catch (Exception e) {
            // Failure is reported only through the return value; no listener is notified.
            opened.set(false);
        }

        return false;
    }

    @Override
    public final void removeStateListener(IVCIChannelStateListener listener) {
        synchronized (listenerLock) {
            if (stateListeners.contains(listener)) {
                stateListeners.remove(listener);
            }
        }
    }

    @Override
    public abstract void select();

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener can add or
     * remove itself. Each listener gets its own ChannelCloseInfo carrying the given exception.
     */
    public final void notifyClosed(Exception exception) {
        ArrayList<IVCIChannelStateListener> listeners = new ArrayList<>();
        synchronized (listenerLock) {
            listeners.addAll(stateListeners);
        }
        for (IVCIChannelStateListener listener : listeners) {
            if (null != listener) {
                try {
                    VCIDevice.ChannelCloseInfo info
                            = new VCIDevice.ChannelCloseInfo();
                    info.error = exception;
                    listener.onVCIChannelClosed(this, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        listeners.clear();
    }

    /**
     * Calls listeners while holding listenerLock, over a copy of the list, so add or remove calls
     * made on the same thread during a callback do not break the iteration.
     */
    public final void notifyOpened() {
        synchronized (listenerLock) {
            for (IVCIChannelStateListener listener : new ArrayList<>(stateListeners)) {
                if (null != listener) {
                    try {
                        listener.onVCIChannelOpened(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
