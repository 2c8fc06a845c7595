package app.zaldalin;

import android.content.Context;

import com.draronex.diagnostic.framework.QueueClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.cancollection.CanCollectioner;

import app.notify.DavmNotifyHandler;

import core.BaseMessage;
import core.DiagMessage;
import core.MessageWriter;

import io.netty.util.concurrent.EventExecutorGroup;

import logging.CanDataListener;

/**
 * Session of the built-in CAN data collection package (LXH_CANDATACOLL): runs CanCollectioner on
 * the OBD-II CAN lines (pins 6/14) at an automatically chosen rate, and sends each frame it reports
 * (JSON {"id","data"} as UTF-8) to the client as a raw type 120 message, which DraroNexContext hands
 * to the trace log processor (type 105) for this package.
 */
public final class CanDataCollService extends BaseSession<DiagMessage> implements CanDataListener {

    public QueueClientResource<DiagMessage> channel;
    public CanCollectioner collector;

    public CanDataCollService(Context context, long client, DiagnosticPackageInfo packageInfo, EventExecutorGroup eventLoop) {
        super(context, packageInfo, eventLoop);
        this.clientId = client;
        this.channel = new QueueClientResource<DiagMessage>(client);
        this.bindResource(channel.getResource());
        this.collector = new CanCollectioner(context, this);
        startTask = () -> collector.start((char) CanCollectioner.OBD_OBDII_P6, CanCollectioner.BPS_AUTO);
    }

    @Override
    public final void handleData(byte[] data) {
        postMessage(120, 0, data);
    }

    @Override
    public final void configure(MessageWriter writer) {
        writer.addHandler(new DavmNotifyHandler());
    }

    @Override
    public final void stop(boolean forceStop) {
        collector.stop();
    }

    /**
     * The collection takes no commands.
     */
    @Override
    public final boolean runCommand(String name, String param) {
        return false;
    }

    /**
     * The collection takes no input from the client; its messages are dropped.
     */
    @Override
    public final void dispatchMessage(BaseMessage message) {
    }
}
