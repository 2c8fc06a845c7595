package app.zaldalin;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import app.dummy.DummyClientRegistry;

import core.BaseMessage;
import core.DiagMessage;
import core.MessageWriter;

import event.NotifyEvent;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A diagnostic package running for one in-process (dummy) client. Messages the session posts to
 * its bound resource are handed to every ResponseCallback that configure added, which report them
 * to the client of registry.
 */
public abstract class BaseSession<MessageType> {

    private static final String TAG = "BaseSession";

    public Context context;
    public DiagnosticPackageInfo packageInfo;
    // the same package info, as the handlers read it
    public DiagnosticPackageInfo config;
    public EventExecutorGroup executor;
    public long clientId;
    public DummyClientRegistry registry;
    public Object resource;
    public Runnable startTask;
    public MessageWriter writer;
    public boolean forceStopRequested;
    public final AtomicBoolean running = new AtomicBoolean(false);

    public BaseSession(Context context, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        this.context = context;
        this.packageInfo = packageInfo;
        this.config = packageInfo;
        this.executor = executor;
    }

    /**
     * Queue the session posts its outgoing messages to.
     */
    public final void bindResource(Object resource) {
        this.resource = resource;
    }

    public final boolean isRunning() {
        return running.get();
    }

    public final boolean start() {
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        writer = new MessageWriter(null, null);
        configure(writer);
        try {
            onStart();
            // the package's start (the load) runs only once the session, subclass included, has started
            if (startTask != null) {
                executor.submit(startTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
            running.set(false);
            return false;
        }
        return true;
    }

    public void onStart() throws Exception {
        if (resource instanceof BlockingItemQueue) {
            executor.submit(this::pumpMessages);
        }
    }

    public final void pumpMessages() {
        BlockingItemQueue queue = (BlockingItemQueue) resource;
        while (isRunning()) {
            Object item = queue.poll(300);
            if (item instanceof BaseMessage) {
                notifyHandlers((BaseMessage) item);
                ((BaseMessage) item).release();
            }
        }
    }

    public final void notifyHandlers(BaseMessage message) {
        NotifyEvent event = new NotifyEvent(this);
        for (Object handler : writer.items) {
            try {
                ((ResponseCallback) handler).onMessage(event, message);
            } catch (Exception e) {
                Log.e(TAG, "response handler failed", e);
            }
        }
    }

    /**
     * Queues a message for the handlers, as the package's own messages are.
     */
    public final void postMessage(int type, int code, byte[] content) {
        DiagMessage message = DiagMessage.obtain();
        message.type = (byte) type;
        message.code = (byte) code;
        message.content = content;
        message.length = (short) (content != null ? content.length : 0);
        ((BlockingItemQueue) resource).offer(message);
    }

    /**
     * Ends the session: the package is stopped normally and the message pump ends.
     */
    public final void stop() {
        if (!running.get()) {
            return;
        }
        stop(false);
        running.set(false);
    }

    public abstract void stop(boolean forceStop);

    public abstract boolean runCommand(String name, String param);

    public abstract void dispatchMessage(BaseMessage message);

    public abstract void configure(MessageWriter writer);
}
