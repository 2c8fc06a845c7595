package core;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ProfileManager;

import app.notify.DevMessageHandler;

import device.DeviceChannel;

import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A diagnostic package running for one AIDL client. Messages the package sends arrive on the
 * channel set by setChannel and go through the handler list: session control, developer log, then
 * a notification to the client (record). Messages from the client are written to writer.
 */
public abstract class DiagSession<MessageType extends BaseMessage> {

    private static final String TAG = "DiagSession";

    public Context context;
    public DiagnosticPackageInfo packageInfo;
    // the same package info, as the handlers read it
    public DiagnosticPackageInfo config;
    public EventExecutorGroup executor;
    public long clientId;
    public long channelId;
    public InterfaceClientRecord record;
    public DeviceChannel writer;
    public ProfileManager channel;
    public FunctionContext functionContext;
    public LoaderBase<MessageType> loader;
    public volatile MessageWriter messageWriter;
    public volatile boolean stopping;
    public volatile boolean restarting;
    public final AtomicBoolean running = new AtomicBoolean(false);

    public DiagSession(Context context, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        this.context = context;
        this.packageInfo = packageInfo;
        this.config = packageInfo;
        this.executor = executor;
    }

    /**
     * Read side of the channel the package's messages come out of.
     */
    public final void setChannel(ProfileManager channel) {
        this.channel = channel;
    }

    public final boolean isRunning() {
        return running.get();
    }

    public final boolean start() {
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        stopping = false;
        messageWriter = new MessageWriter(this, writer);
        messageWriter.addHandler(new DevMessageHandler(2));
        messageWriter.addHandler(new DevMessageHandler(0));
        messageWriter.addHandler(new DevMessageHandler(1));
        try {
            onStart();
            onWriterReady(messageWriter);
        } catch (Exception e) {
            e.printStackTrace();
            running.set(false);
            return false;
        }
        return true;
    }

    /**
     * Starts loading the library and pumping the package's messages to the handlers.
     */
    public void onStart() {
        if (loader != null) {
            executor.submit(loader);
        }
        if (channel != null) {
            executor.submit(this::pumpMessages);
        }
    }

    public final void pumpMessages() {
        MessageWriter current = messageWriter;
        while (isRunning() && messageWriter == current) {
            Object item = channel.getDiagnosticData(300);
            if (!(item instanceof BaseMessage)) {
                continue;
            }
            BaseMessage message = (BaseMessage) item;
            try {
                messageWriter.write(message);
            } catch (Exception e) {
                Log.e(TAG, "message handling failed", e);
            }
            message.release();
        }
    }

    public final void stop() {
        close(false);
    }

    /**
     * Immediate close asks the package to end and keeps the session; a normal close ends it.
     */
    public final void close(boolean immediately) {
        if (!immediately && !running.get()) {
            return;
        }
        onStop(immediately);
        if (!immediately) {
            running.set(false);
        }
    }

    public final void restart(boolean immediately) {
        close(immediately);
        running.set(false);
        start();
    }

    public final boolean control(String name, String value) {
        return handleCommand(name, value);
    }

    public abstract void onStop(boolean immediately);

    public abstract boolean handleCommand(String name, String value);

    public abstract void onWriterReady(MessageWriter writer);
}
