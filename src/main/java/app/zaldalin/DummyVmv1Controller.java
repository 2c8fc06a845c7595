/*
 * Connects a diagnostic session to a native library reached through static MyExport calls:
 * incoming messages and commands go to the library, and native events come back out. The
 * constructor binds a queue channel, registers itself as a callback on the shared
 * MyExportEnvironment and sets a DynamicLibraryLoader as the start task. While autoResponseEnabled
 * is true, as the constructor sets it, messages, commands and stop requests are queued to one
 * HandlerThread and handled there in order, and native output goes out as DummyDAVMNotification
 * through the registry client. Otherwise they run on the caller's thread and results are posted to
 * the channel. onStart clears the per-run flags and then starts the handler thread; stop shuts it
 * down.
 */
package app.zaldalin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.QueueClientResource;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import core.BaseMessage;
import core.DiagMessage;
import core.MessageWriter;
import app.notify.DavmNotifyHandler;
import app.vci.PacketFrame;
import app.vm.NativeEventListener;
import app.archive.FileUtils;

public final class DummyVmv1Controller extends BaseSession implements DiagnosisNativeCallback, NativeEventListener {
    /**
     * Queue that DiagMessage results are posted to when automatic response is off, and also for
     * some native buffers when it is on; bound to the session resource in the constructor and
     * reset in onStart.
     */
    public QueueClientResource<DiagMessage> channel;

    /**
     * First 16 bytes of the latest native save buffer, stored by onNativeMessagePrepared. The
     * unlock commands return early while it is null or empty, and handler case 0 patches bytes 7
     * and 8 before restoring it.
     */
    public byte[] saveData;

    /**
     * Sequence number of the last native buffer, or -1 when that buffer was not in the sequenced
     * form.
     */
    public int lastSequence;

    public HandlerThread autoResponseThread;
    public Handler autoResponseHandler;

    public boolean autoResponseEnabled;
    /**
     * Set by the handler thread once it has run a stop request; stop(false) spins on it.
     */
    public AtomicBoolean handlerStopped;
    /**
     * Set when the library fails to load; while it is set, stopNative makes no native calls.
     */
    public AtomicBoolean nativeFailed;

    /**
     * Keeps a forced close from being requested twice in one run; cleared in onStart.
     */
    public AtomicBoolean forceStopRequested;
    /**
     * Set when the library reports that its close is complete; a normal stopNative then skips its
     * shareUnlock.
     */
    public boolean libraryClosed;

    /**
     * Set by CTRL_DIAG_QUICK_EXIT. stop copies it into handlerStopped, so after a quick exit stop
     * does not wait for the handler, and then clears it.
     */
    public boolean pendingClose = false;

    public MyExportEnvironment environment;

    public DummyVmv1Controller(Context context, long client, DiagnosticPackageInfo packageInfo, EventExecutorGroup eventLoop) {
        super(context, packageInfo, eventLoop);
        this.clientId = client;
        this.channel = new QueueClientResource<DiagMessage>(client);
        this.bindResource(channel.getResource());
        // The environment must exist before the loader is built, because the loader reads the
        // package info from it.
        initEnvironment();
        DynamicLibraryLoader<BaseMessage> loader = new DynamicLibraryLoader<>(this, environment);
        // The loader reports a load failure back to this controller through onNativeFailed.
        loader.callback = this;
        startTask = loader;
        nativeFailed = new AtomicBoolean(false);
        autoResponseEnabled = true;
        handlerStopped = new AtomicBoolean(false);
        forceStopRequested = new AtomicBoolean(false);
    }

    /**
     * Reports a failed library load. It builds a frame with fixed-header type 14, title "native
     * failed" and an empty body, serializes it into a pooled buffer, and posts the bytes on the
     * channel as type 120, code 0.
     */
    @Override
    public final void onNativeFailed() {
        // Set first, so that later stop calls no longer call into the library that failed.
        nativeFailed.set(true);
        PacketFrame packetFrame = new PacketFrame();
        PacketFrame.FixedHeader fixedHeader = new PacketFrame.FixedHeader();
        fixedHeader.setType(14);
        PacketFrame.PackageHeader header = new PacketFrame.PackageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("native failed");
        header.clearInfo();
        header.resetSize();
        packetFrame.setHeader(header);
        packetFrame.setBody(new byte[0]);
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packetFrame.writeTo(buffer);
        DiagMessage diagMessage = DiagMessage.obtain();
        diagMessage.type = 120;
        diagMessage.code = 0;
        byte[] contents = ByteBufUtil.getBytes(buffer);
        diagMessage.content = contents;
        diagMessage.length = (short) contents.length;
        // Releases every reference so the pooled buffer goes back to the allocator; getBytes has
        // already copied the bytes out.
        buffer.release(buffer.refCnt());
        channel.post(diagMessage);
    }

    /**
     * Entry point for incoming messages. Without automatic response they are handled inline;
     * otherwise the handler is created if it is missing and a copy of the message is queued as
     * what 1.
     */
    @Override
    public final void dispatchMessage(BaseMessage message) {
        DiagMessage diagMessage = (DiagMessage) message;
        if (!autoResponseEnabled) {
            handleLegacyMessage(diagMessage);
        } else {
            if (null == autoResponseHandler) {
                Log.d("app", "autoReponseHandler is null,dummy dvm createReponseHandler()....");
                startAutoResponder();
            }
            if (null == autoResponseHandler) Log.e("app", "error:dummy dvm autoReponseHandler is null!!!!!!!!!!!!!!!!!!!!!!");
            else {
                // Handler case 1 recycles the message it handles, so a new pooled message is
                // queued instead of the caller's own; the content array is shared, not copied.
                DiagMessage newMsg = DiagMessage.obtain();
                newMsg.content = diagMessage.content;
                newMsg.code = diagMessage.code;
                newMsg.length = diagMessage.length;
                newMsg.type = diagMessage.type;
                Message sendMsg = autoResponseHandler.obtainMessage(1);
                sendMsg.obj = newMsg;
                autoResponseHandler.sendMessage(sendMsg);
            }
        }
    }

    /**
     * Runs when the library reports that its close has finished. It marks the library closed,
     * unregisters this controller and, in either mode, sends a "force stop" frame (fixed-header
     * type 14) as a type 120, code 0 notification; a notify failure is only printed.
     */
    @Override
    public final void onCloseDynamicLibraryCompleted() {
        Log.d("DummyVMv1", "onCloseDynamicLibraryCompleted.");
        libraryClosed = true;
        environment.removeCallback(this);
        PacketFrame packetFrame = new PacketFrame();
        PacketFrame.FixedHeader fixedHeader = new PacketFrame.FixedHeader();
        fixedHeader.setType(14);
        PacketFrame.PackageHeader header = new PacketFrame.PackageHeader();
        header.setFixedHeader(fixedHeader);
        header.setTitle("force stop");
        header.clearInfo();
        header.resetSize();
        packetFrame.setHeader(header);
        packetFrame.setBody(new byte[0]);
        ByteBuf buffer = PooledByteBufAllocator.DEFAULT.buffer(1024);
        packetFrame.writeTo(buffer);
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageCode(0);
        notification.setMessageContent(ByteBufUtil.getBytes(buffer));
        notification.setMessageTime(new Date());
        notification.setMessageType(120);

        // The content bytes were copied out above, so the pooled buffer can be released before the
        // send.
        buffer.release(buffer.refCnt());
        try {
            registry.client.serviceNotify(notification, "DummyDAVMNotification");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void configure(MessageWriter messageHandler) {
        messageHandler.addHandler(new DavmNotifyHandler());
    }

    /**
     * With automatic response off, the native stop runs on the caller's thread. With it on, the
     * stop is queued as what 3, so it runs after any work already queued. A forced stop returns at
     * once in both modes and leaves the thread, the handler and the callback registration in
     * place.
     */
    @Override
    public final void stop(boolean forceStop) {
        if(!autoResponseEnabled){
            stopNative(forceStop);
            if (forceStop)
                return;
            if (autoResponseThread != null) {
                autoResponseThread.quit();
                autoResponseThread = null;
            }
        }else {
            // If a quick exit is pending, handlerStopped becomes true and the wait below ends at
            // once; otherwise this clears the flag left by an earlier stop.
            handlerStopped.set(pendingClose);
            pendingClose = false;
            // Relies on the handler already existing, created by onStart or dispatchMessage.
            Message stopMsg = autoResponseHandler.obtainMessage(3);
            stopMsg.obj = forceStop;
            autoResponseHandler.sendMessage(stopMsg);

            if (forceStop)
                return;

            // wait until the handler thread has processed the stop request
            while (!handlerStopped.get()) ;

            if (autoResponseThread != null) {
                autoResponseThread.quit();
                autoResponseThread = null;
            }
        }
        // Reached only on a non-forced stop.
        autoResponseHandler = null;
        environment.removeCallback(this);
    }

    //name and parameter
    public final boolean handleCommand(String name, String param){
        // Returns true for every known command, even one whose parameter fails to parse. It
        // returns false for an unknown name or when GET_DIAGNOSTIC_PATH throws.
        boolean processed = true;
        byte[] buffer;
        String data;
        switch (name) {
            case "UNLOCK_WITH_SELECTED_KEY":
                // With no saved native state there is nothing to unlock, but the command still
                // counts as handled.
                if (null == saveData || saveData.length <= 0) return true;
                try {
                    int selected = Integer.parseInt(param);
                    // When the first saved byte equals 25, the environment is initialized again
                    // before selecting.
                    if (saveData[0] == 25)
                        initEnvironment();
                    MyExport.shareSetSel(selected);
                    MyExport.shareResetPtr();
                    MyExport.shareUnlock();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case "UNLOCK_USED_BY_CDS_ACT":
                if (saveData == null || saveData.length <= 0) return true;
                try {
                    // The parameter has the form "sel|index|focus"; for example "2|0|1" sets
                    // selection 2, index 0 and focus 1. A short or null parameter is caught and
                    // printed, and shareUnlock is then skipped.
                    String[] params = param.split("\\|");
                    MyExport.shareSetSel(Integer.parseInt(params[0]));
                    MyExport.shareSetIndex(Integer.parseInt(params[1]));
                    MyExport.shareSetFocus(Integer.parseInt(params[2]));
                    MyExport.shareUnlock();
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case "CTRL_DIAG_QUICK_EXIT"://force exit
                // Recorded so that the next stop call does not wait on the handler thread.
                pendingClose = true;
                MyExport.closeDynamicLibraryImmediately();
                // A non-empty parameter also calls onCloseDynamicLibraryComplete straight away.
                if (!TextUtils.isEmpty(param))
                    MyExport.onCloseDynamicLibraryComplete();
                break;
            case "INIT_NATIVE_ENV":
                initEnvironment();
                break;
            case "GET_DIAGNOSTIC_PATH":
                try {
                    // The selected culture goes through CommonUtils.reverseCulture before the
                    // lookup; a null or empty path gives an empty payload.
                    data = MyExport.getDiagPath(CommonUtils.reverseCulture(packageInfo.getSelectedCulture()));
                    buffer = new byte[0];
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            buffer = data.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // The path goes out as type 121, code 1, on the channel or as a notification
                    // depending on the mode.
                    if (!autoResponseEnabled) {
                        DiagMessage message = DiagMessage.obtain();
                        message.type = 121;
                        message.code = 1;
                        message.content = buffer;
                        message.length = (short) buffer.length;
                        channel.post(message);
                    } else {
                        sendNotification(121, 1, buffer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    processed = false;
                }
                break;

            case "START_LOW_LINK_DATA_LOG":
                // Only the file name parsed from the parameter is logged; startLog gets the whole
                // parameter.
                Log.d("DummyVMv1", "MyExport startLog:" + FileUtils.getFileNameByParsing(param));
                MyExport.startLog(param);
                Log.d("DummyVMv1", "MyExport startLog finish...........");
                break;

            case "STOP_LOW_LINK_DATA_LOG":
                Log.d("DummyVMv1", "MyExport endLog!!!!!!!!!!!!!!!!!!!!!!!!!!");
                MyExport.endLog();
                Log.d("DummyVMv1", "MyExport endLog finish!!!!!!!!!!!!!!!!!!!!!!!!!!");
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    /**
     * Acts only on type 120. A non-empty payload is restored into the native state, and
     * shareUnlock is called even when the payload is empty; exceptions are logged and swallowed.
     */
    public final void handleLegacyMessage(DiagMessage msg) {
        switch (msg.type) {
            case 120:
                try {
                    byte[] messageContect = msg.content;
                    if (null != messageContect && messageContect.length > 0) {
                        MyExport.restoreFromData(messageContect);
                    }
                    MyExport.shareUnlock();
                } catch (Exception e) {
                    Log.d("DummyVMv1", "handleLegacyMessage failed:" + e.getMessage());
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * A forced stop asks the library to close at most once per run. A normal stop unlocks it
     * unless it has already closed. Both cases are skipped after a load failure.
     */
    public final void stopNative(boolean forceStop) {
        if (forceStop) {
            if (!nativeFailed.get()) {
                if (forceStopRequested.get())
                    Log.i("DummyVMv1", "DummyVMv1 stopping forced has requested,ignored.");
                else {
                    forceStopRequested.set(true);
                    Log.i("DummyVMv1", "DummyVMv1 stopping forced,waiting PT_END....");
                    MyExport.CloseDynamicLibrary();
                }
            }
        } else {
            if (!nativeFailed.get()) {
                if (!libraryClosed)
                    MyExport.shareUnlock();
                Log.i("DummyVMv1", "DummyVMv1 stopped normal");
            }
        }
    }

    public final void initEnvironment() {
        // Reuses the process-wide environment held by MyExport when there is one; otherwise it
        // creates one and publishes it.
        environment = MyExport.getEnvironment();

        if (environment == null) {
            environment = new MyExportEnvironment(context);
            environment.addCallback(this);
            environment.setPackageInfo(packageInfo);
            MyExport.setEnvironment(environment);
        } else {
            // Removing and then adding re-attaches this controller on each call, which happens
            // again through INIT_NATIVE_ENV and the unlock command; the package info is refreshed
            // too.
            environment.removeCallback(this);
            environment.addCallback(this);
            environment.setPackageInfo(packageInfo);
        }
    }

    /**
     * Sends with no message time. A send failure is only printed, and the notification is recycled
     * whether or not the send succeeded.
     */
    public final void sendNotification(int messageType, int messageCode, byte[] messageContent){
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageType(messageType);
        notification.setMessageCode(messageCode);
        notification.setMessageContent(messageContent);
        notification.setMessageTime(null);
        try {
            registry.client.serviceNotify(notification, "DummyDAVMNotification");
        } catch (Exception e) {
            e.printStackTrace();
        }
        notification.recycle();
    }

    @Override
    public final void onNativeMessagePrepared() {
        // A null snapshot ends processing here, leaving saveData and lastSequence unchanged.
        byte[] messageContent = MyExport.saveToData();
        isRunning();
        if (null == messageContent) return;
        // Allocated once and then overwritten with the first 16 bytes of each new snapshot.
        if (saveData == null) saveData = new byte[16];
        System.arraycopy(messageContent, 0, saveData, 0, 16);
        int sequence = -1;

        // A buffer whose byte 0 is 4 and byte 10 is 14 carries a big-endian sequence in bytes 3
        // and 4; for example, 0x01 and 0x2C give (1<<8)|44 = 300.
        if (messageContent[0] == 4 && messageContent[10] == 14) {
            sequence = ((messageContent[3] & 0xFF) << 8) | (messageContent[4] & 0x00FF);
            // A repeated sequence is not forwarded. Instead, handler message what 0 is queued with
            // a 1 ms delay; it patches saved bytes 7 and 8, restores that state and unlocks.
            if (lastSequence == sequence) {
                Message message = autoResponseHandler.obtainMessage(0);
                autoResponseHandler.sendMessageDelayed(message, 1);
                return;
            }
        }
        // Other buffers set this to -1, which the 16-bit formula can never produce, so the next
        // sequenced buffer is never taken for a repeat.
        lastSequence = sequence;
        // Posted on the channel when automatic response is off or the first byte is 0x0E;
        // otherwise sent as a type 120, code 0 notification.
        if (!autoResponseEnabled || messageContent[0] == 0x0E) {
            DiagMessage message = DiagMessage.obtain();
            message.type = 120;
            message.code = 0;
            message.content = messageContent;
            message.length = (short) messageContent.length;
            channel.post(message);
        } else {
            notifyNative(0, messageContent);
        }
    }

    /**
     * Sends the percentage as decimal text (42 becomes the bytes of "42") under code 1 on either
     * path.
     */
    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int percent) {
        byte[] message = String.valueOf(percent).getBytes();
        if (!autoResponseEnabled) {
            DiagMessage messageObject = DiagMessage.obtain();
            messageObject.type = 120;
            messageObject.code = 1;
            messageObject.content = message;
            messageObject.length = (short) message.length;
            channel.post(messageObject);
        } else {
            notifyNative(1, message);
        }
    }

    /**
     * Same as the VCI progress callback, but with code 2.
     */
    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int i) {
        byte[] message = String.valueOf(i).getBytes();
        if (!autoResponseEnabled) {
            DiagMessage messageObject = DiagMessage.obtain();
            messageObject.type = 120;
            messageObject.code = 2;
            messageObject.content = message;
            messageObject.length = (short) message.length;
            channel.post(messageObject);
        } else {
            notifyNative(2, message);
        }
    }


    /**
     * Without automatic response the command runs at once and its result is returned. Otherwise it
     * is queued as what 2 and true is returned, even when no handler exists and the command is
     * dropped.
     */
    @Override
    public final boolean runCommand(String commandName, String commandParams) {
        if (!autoResponseEnabled)
            return handleCommand(commandName, commandParams);
        Bundle bundle = new Bundle();
        bundle.putString("name", commandName);
        bundle.putString("parameter", commandParams);

        if (autoResponseHandler != null) {
            Message msg = autoResponseHandler.obtainMessage(2);
            msg.setData(bundle);
            autoResponseHandler.sendMessage(msg);
        }
        return true;
    }

    public final void startAutoResponder() {
        // Synchronized so that dispatchMessage and onStart, racing to create the handler, end up
        // with a single thread and handler.
        synchronized (this) {
            if (autoResponseHandler != null)
                return;
            autoResponseThread = new HandlerThread("vmv1autoresp");
            autoResponseThread.start();
            Log.d("app", " create    DummyVMv1  autoReponseHandler()....");
            // Handles what 0 (replay the saved state), 1 (legacy message, then recycle), 2
            // (command) and 3 (native stop, then signal handlerStopped). A single Looper runs them
            // in the order they were sent.
            autoResponseHandler = new Handler(autoResponseThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            saveData[7] = (byte) 0xFF;
                            saveData[8] = (byte) 0xF9;
                            MyExport.restoreFromData(saveData);
                            MyExport.shareUnlock();
                            break;
                        case 1:
                            DiagMessage message = (DiagMessage) msg.obj;
                            handleLegacyMessage(message);
                            message.recycle();
                            break;
                        case 2:
                            Bundle data = msg.getData();
                            handleCommand(data.getString("name"),data.getString("parameter"));
                            break;
                        case 3:
                            boolean forceClose = (Boolean) msg.obj;
                            stopNative(forceClose);
                            if (handlerStopped != null)
                                handlerStopped.set(true);
                            break;
                    }
                }
            };
            Log.d("app", " create DummyVMv1  autoReponseHandler() finish....");
        }
    }

    /**
     * Clears the channel and the per-run flags before super.onStart, and creates the handler
     * afterwards.
     */
    @Override
    public final void onStart() throws Exception {
        nativeFailed.set(false);
        channel.reset();
        libraryClosed = false;
        forceStopRequested.set(false);
        super.onStart();
        startAutoResponder();
    }

    /**
     * Wraps the payload as a type 120 notification, with notifyType as its code.
     */
    public final void notifyNative(int notifyType, byte[] content) {
        sendNotification(120, notifyType, content);
    }
}
