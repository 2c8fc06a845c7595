package diagsession;

import android.content.Context;

import com.draronex.diagnostic.framework.BlockingItemQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.peldatix.selftest.SelfTester;
import com.peldatix.vinscan.VinScanner;

import callback.ResultCallback;

import core.DiagMessage;
import core.DiagSession;
import core.MessageWriter;

import io.netty.util.concurrent.EventExecutorGroup;

import notify.SelfTestNotify;

import java.nio.charset.StandardCharsets;

/**
 * Session of the packages that do not run in the V1 native engine. Mode 1 is the built-in self test
 * (LXH_SELFTEST), mode 2 the built-in VIN scan (LXH_VINSCAN); their results reach the client as
 * type 121 messages, as in app.zaldalin.SelfTestService and VinScanService. Mode 0 is a SchemaV2
 * package, for which this build has no engine: such a session does not start.
 */
public final class DiagSessionV2 extends DiagSession<DiagMessage> implements ResultCallback, SelfTestNotify {

    public final int mode;
    public final BlockingItemQueue<DiagMessage> queue = new BlockingItemQueue<>();
    public SelfTester tester;
    public String vin = "";

    public DiagSessionV2(Context context, long clientId, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor, int mode) {
        super(context, packageInfo, executor);
        this.clientId = clientId;
        this.channelId = clientId;
        this.mode = mode;
        setChannel(queue.getSettings());
    }

    @Override
    public final void onStart() {
        if (mode == 0) {
            throw new IllegalStateException("no engine for SchemaV2 package " + packageInfo.getApplicationId());
        }
        queue.clear();
        vin = "";
        super.onStart();
        if (mode == 1) {
            if (tester == null) {
                tester = new SelfTester(context, this);
            }
            executor.submit(tester::startSelfTest);
        } else {
            executor.submit(() -> {
                VinScanner.setContent(context, packageInfo.getSelectedCulture());
                VinScanner.setNotify(this);
                VinScanner.start(packageInfo.getEntryAssembly());
            });
        }
    }

    public final void post(int code, String text) {
        post(code, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    public final void post(int code, byte[] content) {
        DiagMessage message = DiagMessage.obtain();
        message.type = 121;
        message.code = (byte) code;
        message.content = content;
        message.length = (short) message.content.length;
        queue.offer(message);
    }

    @Override
    public final void onMessage(String vin) {
        if (vin != null) {
            this.vin = vin;
        }
    }

    @Override
    public final void onComplete() {
        post(3, vin);
    }

    @Override
    public final void onResult(String item, int code, boolean result) {
        if (code == 0) {
            post(6, item);
        } else {
            post(5, new byte[]{(byte) code, (byte) (result ? 1 : 0)});
            if (!tester.isSelfTestInProgress()) {
                post(3, (String) null);
            }
        }
    }

    @Override
    public final void onStop(boolean immediately) {
        if (mode == 1) {
            if (tester != null) {
                tester.stopSelfTest();
            }
        } else if (mode == 2) {
            if (immediately) {
                VinScanner.stopLow();
            } else {
                VinScanner.stop();
            }
        }
    }

    /**
     * These packages take no commands.
     */
    @Override
    public final boolean handleCommand(String name, String value) {
        return false;
    }

    @Override
    public final void onWriterReady(MessageWriter writer) {
        writer.write(new control.ControlMessage(1));
    }
}
