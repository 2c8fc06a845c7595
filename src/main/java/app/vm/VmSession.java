/*
 * Connects a native diagnosis library to two message channels. A ChannelReader polls the primary
 * channel, and those messages restore native state and then call shareUnlock. Native callbacks are
 * packed as type-120 DiagMessages and sent on the secondary channel. onStart resets the flags and
 * serial tracking, submits the reader and creates a handler thread that answers repeated prompts;
 * onStop tears these down. lastState keeps the newest native state so commands can patch its key
 * bytes and restore it.
 */
package app.vm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.MessageChannel;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

// VMv1 session, including monitor connection
public final class VmSession extends core.DiagSession<core.DiagMessage>
                            implements com.ralmezo.platform.DiagnosisNativeCallback,
                                       ChannelReader.Listener<core.DiagMessage>,
                                       NativeEventListener {

    private static final String TAG = "VMv1";

    /**
     * Its settings become the ChannelReader's transport, so inbound messages come from this
     * channel.
     */
    public MessageChannel<core.DiagMessage> primary;
    /**
     * Outbound channel for every message this class sends; its settings are also the session's own
     * channel.
     */
    public MessageChannel<core.DiagMessage> secondary;
    public ChannelReader<core.DiagMessage> reader;
    /**
     * Set when the native library reports its close has completed, and cleared by onStart; while
     * set, a normal stop skips its final shareUnlock.
     */
    public boolean forceStopped;
    /**
     * Set by a native load failure and cleared by onStart; while set, onStop returns without doing
     * anything.
     */
    public AtomicBoolean stopped;
    public com.ralmezo.platform.MyExportEnvironment environment;
    public HandlerThread autoRespThread;
    public Handler autoRespHandler;
    // first 16 bytes of the last native state; bytes 7-8 carry the selected key
    public byte[] lastState;
    /**
     * Serial of the last forwarded prompt, or -1 after onStart or after a non-prompt state.
     */
    public int lastCode;


    public VmSession(Context context, long channelId, com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo packageInfo, io.netty.util.concurrent.EventExecutorGroup executor) {
        super(context, packageInfo, executor);
        this.channelId = channelId;

        primary = new MessageChannel<>(channelId);
        secondary = new MessageChannel<>(channelId);
        this.setChannel(secondary.getSettings());
        core.FunctionContext functionContext = primary.getFunctionContext();
        // A function context already set by the superclass is kept; the primary channel's context
        // is only a fallback.
        if (this.functionContext == null) {
            this.functionContext = functionContext;
        }
        reader = new ChannelReader<>(this, primary.getSettings(), this);

        environment = new com.ralmezo.platform.MyExportEnvironment(this.context);
        // Registers for native callbacks; onStop (forced) and onCloseDynamicLibraryCompleted
        // remove the registration again.
        environment.addCallback(this);
        environment.setPackageInfo(this.packageInfo);

        // The environment is installed globally before the loader is built; the loader reads the
        // entry assembly path from it.
        com.ralmezo.platform.MyExport.setEnvironment(environment);
        DynamicLibraryLoader<core.DiagMessage> loader = new DynamicLibraryLoader<>(this, environment);
        // With this hook set, a failed native load ends in onNativeFailed.
        loader.failureHook = this;
        this.loader = loader;
        stopped = new AtomicBoolean(false);
    }


    @Override
    public final void onNativeFailed() {
        // Setting the flag first makes any later onStop return at once.
        stopped.set(true);
        // Builds a type-14 frame titled native failed with an empty body and serialises it into a
        // pooled buffer. The bytes go out as message type 120, code 0.
        app.vci.PacketFrame frame = new app.vci.PacketFrame();
        app.vci.PacketFrame.FixedHeader fixedHeader = new app.vci.PacketFrame.FixedHeader();
        fixedHeader.setType(14);
        app.vci.PacketFrame.PackageHeader header = new app.vci.PacketFrame.PackageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("native failed");
        header.clearInfo();
        header.resetSize();
        frame.setHeader(header);
        frame.setBody(new byte[0]);
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        frame.writeTo(buffer);
        core.DiagMessage message = core.DiagMessage.obtain();
        message.type = 120;
        message.code = 0;
        message.content = ByteBufUtil.getBytes(buffer);
        message.length = (short)message.content.length;
        // getBytes has already copied the data, so the pooled buffer can be released by its whole
        // reference count.
        buffer.release(buffer.refCnt());
        secondary.send(message);
    }


    @Override
    public final boolean handleCommand(String command, String content) {
        Log.d(TAG, command + " " + content);
        switch (command) {
            case "START_LOW_LINK_DATA_LOG":
                com.ralmezo.platform.MyExport.startLog(content);
                Log.d(TAG, "trace data path:" + com.ralmezo.platform.MyExport.getLogPath());

                Log.d(TAG, "diagnose path:" + com.ralmezo.platform.MyExport.getDiagPath(CommonUtils.reverseCulture(packageInfo.getSelectedCulture())));
                return true;

            case "STOP_LOW_LINK_DATA_LOG":
                com.ralmezo.platform.MyExport.endLog();
                return true;

            // Replies with type 121, code 1, carrying the UTF-8 diagnostic path, or an empty body
            // when the path is null or empty.
            case "GET_DIAGNOSTIC_PATH":
                try {
                    String diagPath = com.ralmezo.platform.MyExport.getDiagPath(CommonUtils.reverseCulture(packageInfo.getSelectedCulture()));
                    core.DiagMessage message = core.DiagMessage.obtain();
                    message.type = 121;
                    message.code = 1;
                    byte[] result = new byte[0];
                    if (!TextUtils.isEmpty(diagPath)) {
                        try {
                            result = diagPath.getBytes("UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    message.content = result;
                    message.length = (short)message.content.length;
                    secondary.send(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only this command reports failure: an exception while building or sending
                    // the reply returns false.
                    return false;
                }
                return true;

            // Writes the key index big-endian into bytes 7-8 of the saved state; for example,
            // content 300 gives byte 7 = 1 and byte 8 = 44. That state is then restored natively
            // and released with shareUnlock. Non-numeric content is printed and skipped, and
            // without a saved state nothing happens.
            case "UNLOCK_WITH_SELECTED_KEY":
                if (lastState != null && lastState.length > 0) {
                    try {
                        int keyIndex = Integer.parseInt(content);
                        lastState[7] = (byte)((keyIndex & 0xFF00) >> 8);
                        lastState[8] = (byte)(keyIndex & 0xFF);

                        com.ralmezo.platform.MyExport.restoreFromData(lastState);
                        com.ralmezo.platform.MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                return true;

            case "UNLOCK_USED_BY_CDS_ACT":
                if (lastState != null && lastState.length > 0) {
                    try {
                        // Content is read as three pipe-separated integers in the order selection,
                        // index, focus, for example 1|2|0. They are applied before shareUnlock,
                        // and a saved state must exist even though it is not used here.
                        String[] arguments = content.split("\\|");
                        com.ralmezo.platform.MyExport.shareSetSel(Integer.parseInt(arguments[0]));
                        com.ralmezo.platform.MyExport.shareSetIndex(Integer.parseInt(arguments[1]));
                        com.ralmezo.platform.MyExport.shareSetFocus(Integer.parseInt(arguments[2]));
                        com.ralmezo.platform.MyExport.shareUnlock();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public final void onStop(boolean immediately) {
        if (stopped.get()) {
            return;
        }
        if (!immediately) {
            if (!forceStopped) {
                com.ralmezo.platform.MyExport.shareUnlock();
            }
            if (autoRespThread != null) {
                autoRespThread.quit();
                try {
                    autoRespThread.join(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                autoRespThread = null;
            }
            autoRespHandler = null;
            // Inside this branch immediately is false, so the log always reads normal.
            Log.i(TAG, "VMv1" + " stopped " + (immediately ? "forced" : "normal"));
        } else {
            Log.i(TAG, "VMv1" + " stopping forced,waiting PT_END....");
            com.ralmezo.platform.MyExport.CloseDynamicLibrary();
            environment.removeCallback(this);
        }
    }

    /**
     * Called by the ChannelReader for each polled message, and only type 120 is handled. Non-empty
     * content is restored into the native state before shareUnlock, while empty content only
     * unlocks. Failures are logged and swallowed.
     */
    public final void dispatchMessage(core.BaseMessage message) {
        byte messageType = ((core.DiagMessage)message).type;
        if(messageType == 120 && messageType == 120) {
            try {
                byte[] content = ((core.DiagMessage)message).content;
                if (content != null && content.length > 0) {
                    com.ralmezo.platform.MyExport.restoreFromData(content);
                }

                com.ralmezo.platform.MyExport.shareUnlock();
            } catch (Exception e1) {
                Log.d(TAG, "handleLegacyMessage failed:" + e1.getMessage());
                e1.printStackTrace();
            }
        }

    }

    @Override
    public final void onCloseDynamicLibraryCompleted() {
        // Setting forceStopped makes a later normal onStop skip its shareUnlock.
        forceStopped = true;
        environment.removeCallback(this);
        // Builds the same type-14 frame as onNativeFailed but titled force stop. Rather than using
        // the secondary channel, it is reported to the service client as a notification.
        app.vci.PacketFrame frame = new app.vci.PacketFrame();
        app.vci.PacketFrame.FixedHeader fixedHeader = new app.vci.PacketFrame.FixedHeader();
        fixedHeader.setType(14);
        app.vci.PacketFrame.PackageHeader header = new app.vci.PacketFrame.PackageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("force stop");
        header.clearInfo();
        header.resetSize();
        frame.setHeader(header);
        frame.setBody(new byte[0]);
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        frame.writeTo(buffer);
        core.DiagMessage message = core.DiagMessage.obtain();
        message.type = 120;
        message.code = 0;
        message.content = ByteBufUtil.getBytes(buffer);
        message.length = (short)message.content.length;
        buffer.release(buffer.refCnt());
        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageCode(message.code);
        // The notification carries the content as hex text when the message has a body, or null
        // when it is empty.
        notification.setMessageContent(message.length > 0 ? CommonUtils.byteArrayToHexString(message.content, 0, message.content.length):null);
        notification.setMessageTime(new Date());
        notification.setMessageType(message.type);
        try {
            record.client.serviceNotify(notification.toCustomizedString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        notification.recycle();

    }

    @Override
    public final void onNativeMessagePrepared() {
        // Pulls the current native state; a null result sends nothing and leaves lastState and
        // lastCode untouched.
        byte[] messageData = com.ralmezo.platform.MyExport.saveToData();
        if (!isRunning()) {
            // Only logged; a state arriving after stop is still processed and sent.
            Log.d(TAG, "<----- messsage up after machine stopped.");
        }
        int firstSerialNum;
        if (messageData != null) {
            if (lastState == null) {
                lastState = new byte[16];
            }

            // Copies 16 bytes, so messageData must hold at least 16; the checks below also read
            // bytes 0, 3, 4 and 10.
            System.arraycopy(messageData, 0, lastState, 0, 16);
            firstSerialNum = -1;
            // onStart resets lastCode to -1, so the first prompt of a session is never treated as
            // a repeat.
            if (messageData[0] == 4 && messageData[10] == 14) {
                // Bytes 3-4 form a big-endian serial; for example, 0x01 0x2C gives 300.
                firstSerialNum = (messageData[3] & 0xFF) << 8 | messageData[4] & 0xFF;
                // a prompt repeating the previous serial number is answered automatically
                if (lastCode == firstSerialNum) {
                    Handler handler = autoRespHandler;
                    if (handler != null) {
                        // Instead of forwarding, message 1987 goes to the auto-response thread.
                        // lastCode stays unchanged, so further repeats of the same serial are
                        // answered too.
                        Message outgoingMessage = handler.obtainMessage(1987);
                        handler.sendMessageDelayed(outgoingMessage, 1L);
                    }
                    return;
                }
            }
            // Non-prompt states set lastCode to -1. A later prompt is then forwarded even if its
            // serial matches an earlier one.
            lastCode = firstSerialNum;
            core.DiagMessage message = core.DiagMessage.obtain();
            message.type = 120;
            message.code = 0;
            // The full native state is forwarded as type 120, code 0, not the 16-byte copy.
            message.content = messageData;
            message.length = (short)message.content.length;
            secondary.send(message);
        }
    }

    @Override
    public final void onStart() {
        // Flags, channels and lastCode are reset before super.onStart and before the reader is
        // submitted to the executor.
        stopped.set(false);
        primary.reset();
        secondary.reset();

        forceStopped = false;
        lastCode = -1;

        super.onStart();
        executor.submit(reader);

        // Quits any earlier auto-response thread before a new one is created.
        if (autoRespThread != null) {
            autoRespThread.quit();
        }
        autoRespThread = new HandlerThread("vmv1autoresp");
        autoRespThread.start();
        autoRespHandler = new Handler(autoRespThread.getLooper()) {

            // answers with key 0xFFF9 written into bytes 7-8 of the last state
            @Override
            public final void handleMessage(Message message) {
                // -1 and -7 are the bytes 0xFF and 0xF9. This handler's messages come from
                // onNativeMessagePrepared after it has filled lastState.
                lastState[7] = -1;
                lastState[8] = -7;
                com.ralmezo.platform.MyExport.restoreFromData(lastState);
                com.ralmezo.platform.MyExport.shareUnlock();
            }
        };

    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int progress) {
        Log.d(TAG, "Firmware Upgrade:" + progress);
        // Progress is sent as decimal text in the platform charset, so 45 becomes the bytes of
        // "45". Type 120 with code 1 marks this firmware kind.
        byte[] progressText = String.valueOf(progress).getBytes();

        core.DiagMessage message = core.DiagMessage.obtain();
        message.type = 120;
        message.code = 1;
        message.content = progressText;
        message.length = (short)message.content.length;
        secondary.send(message);
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int progress) {
        // Same encoding as the VCI progress, but code 2 tells the receiver it is the Zoo firmware.
        Log.d(TAG, "Zoo Firmware Upgrade:" + progress);
        byte[] progressText = String.valueOf(progress).getBytes();

        core.DiagMessage message = core.DiagMessage.obtain();
        message.type = 120;
        message.code = 2;
        message.content = progressText;
        message.length = (short)message.content.length;
        secondary.send(message);
    }


    @Override
    public final void onWriterReady(core.MessageWriter writer) {
        // Writes a control message built with 1 to each writer once it is ready.
        writer.write(new control.ControlMessage(1));
    }
}
