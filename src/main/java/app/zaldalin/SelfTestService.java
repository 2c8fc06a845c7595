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
 * client, as type 121 messages, the item list (code 6, the list as UTF-8), each item's result
 * (code 5, content the item code and 1 passed or 0 failed) and the end of the test (code 3).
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
        if (code == 0) {
            postMessage(121, 6, item == null ? new byte[0] : item.getBytes(StandardCharsets.UTF_8));
        } else {
            postMessage(121, 5, new byte[]{(byte) code, (byte) (result ? 1 : 0)});
            // the tester clears its flag before the last item (or on stop): the test has ended
            if (!tester.isSelfTestInProgress()) {
                postMessage(121, 3, new byte[0]);
            }
        }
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
