package app.zaldalin;

import android.content.Context;

import com.draronex.diagnostic.framework.QueueClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.selftest.SelfTester;

import app.notify.DavmNotifyHandler;

import core.BaseMessage;
import core.DiagMessage;
import core.MessageWriter;

import io.netty.util.concurrent.EventExecutorGroup;

import notify.SelfTestNotify;

import java.nio.charset.StandardCharsets;

/**
 * Session of the built-in self-test package (LXH_SELFTEST): runs SelfTester and reports to the
 * client, as type 121 messages, the item list (code 0, the list as UTF-8) and then each item's
 * result (code = item code, content "1" passed or "0" failed).
 */
public final class SelfTestService extends BaseSession<DiagMessage> implements SelfTestNotify {

    public QueueClientResource<DiagMessage> channel;
    public SelfTester tester;

    public SelfTestService(Context context, long client, DiagnosticPackageInfo packageInfo, EventExecutorGroup eventLoop) {
        super(context, packageInfo, eventLoop);
        this.clientId = client;
        this.channel = new QueueClientResource<DiagMessage>(client);
        this.bindResource(channel.getResource());
        this.tester = new SelfTester(context, this);
        startTask = tester::startSelfTest;
    }

    @Override
    public final void onResult(String item, int code, boolean result) {
        String text = code == 0 ? item : (result ? "1" : "0");
        postMessage(121, code, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public final void configure(MessageWriter writer) {
        writer.addHandler(new DavmNotifyHandler());
    }

    @Override
    public final void stop(boolean forceStop) {
        tester.stopSelfTest();
    }

    /**
     * The self test takes no commands.
     */
    @Override
    public final boolean runCommand(String name, String param) {
        return false;
    }

    /**
     * The self test takes no input from the client; its messages are dropped.
     */
    @Override
    public final void dispatchMessage(BaseMessage message) {
    }
}
