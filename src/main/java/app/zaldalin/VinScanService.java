package app.zaldalin;

import android.content.Context;

import com.draronex.diagnostic.framework.QueueClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.vinscan.VinScanner;

import app.notify.DavmNotifyHandler;

import callback.ResultCallback;

import core.BaseMessage;
import core.DiagMessage;
import core.MessageWriter;

import io.netty.util.concurrent.EventExecutorGroup;

import java.nio.charset.StandardCharsets;

/**
 * Session of the built-in VIN scan package (LXH_VINSCAN): runs VinScanner on the package's entry
 * file and reports to the client, as type 121 messages, the begin of the scan (code 2) and its end
 * with the VIN found last (code 3, the VIN as UTF-8, empty when none was found).
 */
public final class VinScanService extends BaseSession<DiagMessage> implements ResultCallback {

    public QueueClientResource<DiagMessage> channel;
    public String entryAssembly;
    public String vin = "";

    public VinScanService(Context context, long client, DiagnosticPackageInfo packageInfo, EventExecutorGroup eventLoop) {
        super(context, packageInfo, eventLoop);
        this.clientId = client;
        this.channel = new QueueClientResource<DiagMessage>(client);
        this.bindResource(channel.getResource());
        startTask = this::scan;
    }

    public final void scan() {
        postMessage(121, 2, new byte[0]);
        VinScanner.setContent(context, packageInfo.getSelectedCulture());
        VinScanner.setNotify(this);
        VinScanner.start(entryAssembly);
    }

    @Override
    public final void onMessage(String vin) {
        if (vin != null) {
            this.vin = vin;
        }
    }

    @Override
    public final void onComplete() {
        postMessage(121, 3, vin.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public final void configure(MessageWriter writer) {
        writer.addHandler(new DavmNotifyHandler());
    }

    /**
     * A forced stop only ends the native scan; a normal stop also drops the listener and context.
     */
    @Override
    public final void stop(boolean forceStop) {
        if (forceStop) {
            VinScanner.stopLow();
        } else {
            VinScanner.stop();
        }
    }

    /**
     * The scan takes no commands.
     */
    @Override
    public final boolean runCommand(String name, String param) {
        return false;
    }

    /**
     * The scan takes no input from the client; its messages are dropped.
     */
    @Override
    public final void dispatchMessage(BaseMessage message) {
    }
}
