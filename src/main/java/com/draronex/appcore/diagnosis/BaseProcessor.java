/*
 * Gives diagnostic processors a shared lifecycle and shared message plumbing. start2 and stop
 * change an atomic running flag and call the subclass hook only when the state actually changes.
 * dispatch, dispatchDummy and handleInput drop their input while the processor is stopped. An
 * incoming packet is stored in currentRequest before its hook runs. Replies are written into the
 * context's shared buffer, copied into the context's DAVM parameter and sent through the context.
 * Static helpers turn strings into zero-terminated byte arrays in a charset derived from a
 * culture.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.model.ModelProfile;
import com.draronex.settings.model.UserProfile;

import app.dummy.DavmDummyServiceClient;
import io.netty.buffer.ByteBufUtil;
import diag.log.DiagLog;
import app.vci.PacketFrame;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 诊断设备信息处理类
 */
public abstract class BaseProcessor {
    public DiagnosisContext context;
    public int processorId;
    public boolean enabled = false;
    public int[] allowedKeys = new int[]{14, 1, 9, 11, 12, 13, 15, 34, 33, 42, 43, 44, 37};

    /**
     * Lifecycle guard that every dispatch and input path checks before calling a subclass hook.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    public PacketFrame currentRequest;

    public BaseProcessor(DiagnosisContext context, int processorId, boolean enabled) {
        this.context = context;
        this.processorId = processorId;
        this.enabled = enabled;
    }

    /**
     * Encodes value in the culture's charset and appends one 0 byte, so a two-byte encoding
     * becomes a three-byte array. Returns null for null or empty input, and also when the charset
     * lookup or encoding throws.
     */
    public static byte[] encodeString(String value, String culture) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        byte[] helps = null;
        try {
            String charset = CommonUtils.cultureToCharsetName(culture);
            helps = value.getBytes(charset);
            byte[] result = new byte[helps.length + 1];
            result[result.length - 1] = 0;
            System.arraycopy(helps, 0, result, 0, helps.length);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encodes each string and writes a 0 after it, so {"a","bc"} in a single-byte charset gives
     * five bytes: a, 0, b, c, 0. An empty culture uses the platform default charset. A null or
     * empty array returns null, and so does an exception, including one from a null element.
     */
    public static byte[] encodeStrings(String[] params, String culture) {
        if (params == null || params.length == 0) {
            return null;
        }

        try {
            ArrayList<byte[]> itemList = new ArrayList<>();
            byte[] item;
            byte[] result;
            int totalLen = 0;
            for (int i = 0; i < params.length; i++) {
                if (TextUtils.isEmpty(culture)) {
                    item = params[i].getBytes();
                } else {
                    item = params[i].getBytes(CommonUtils.cultureToCharsetName(culture));;
                }

                result = new byte[item.length + 1];
                result[result.length - 1] = 0;
                System.arraycopy(item, 0, result, 0, item.length);
                itemList.add(result);
                totalLen += result.length;
            }

            if (itemList.size() > 0) {
                result = new byte[totalLen];
                int off = 0;
                for (int i = 0; i < itemList.size(); i++) {
                    System.arraycopy(itemList.get(i), 0, result, off, itemList.get(i).length);
                    off += itemList.get(i).length;
                }

                return result;
            }

            itemList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calls onStart only when a stopped processor starts; calling it again while running does
     * nothing.
     */
    public final void start2(int state) {
        if(running.get()) {
            return;
        }

        running.set(true);
        onStart(state);
    }

    /**
     * Calls onStop only when a running processor stops, so onStop always follows an onStart.
     */
    public final void stop(int state) {
        if(!running.get()) {
            return;
        }

        running.set(false);
        onStop(state);
    }

    /**
     * currentRequest is set before the hook runs, so subclasses and quickExit can refer to the
     * packet being handled.
     */
    public final void dispatch(DAVMServiceClient client, PacketFrame body, DAVMNotification notification) {
        if (!running.get()) {
            return;
        }

        currentRequest = body;
        onDavmMessage(client, body, notification);
    }

    public final void dispatchDummy(DavmDummyServiceClient dummyClient, PacketFrame body, DummyDAVMNotification notification) {
        if(!running.get()) {
            return;
        }

        currentRequest = body;
        onDummyMessage(dummyClient, body, notification);
    }

    /**
     * While stopped, logs the key and returns false so the caller knows the input was not
     * consumed. Otherwise it logs the key, the first parameter (or N/A) and the processor class,
     * then returns the subclass result. A null message still reaches onUserInput.
     */
    public final boolean handleInput(UserInput message) {
        if (!running.get()) {
            if (null != message) {
                DiagLog.debugAlways("%s ignored user input %d...", "Processor", message.getKey());
            }
            return false;
        }

        if (null != message) {
            DiagLog.infoAlways("%s=>User input key:%d, value:%s, from:%s", "Processor", message.getKey(),
                    (null == message.getParameters() || 0 >= message.getParameters().length) ? "N/A" : message.getParameters()[0],
                    this.getClass().getSimpleName());
        }

        return onUserInput(message);
    }

    /**
     * True for VehicleScanReportHandler and its subclasses only.
     */
    public boolean isGenericProcessor() {
        return this instanceof VehicleScanReportHandler;
    }

    /**
     * Quick exit needs both this processor's enabled flag and the context's quickExitEnabled flag.
     */
    public final boolean canQuickExit() {
        if (!enabled) {
            return false;
        }

        if (!context.quickExitEnabled) {
            return false;
        }

        return true;
    }

    /**
     * Body and code go onto the context's single shared message, so both must be set before the
     * notification is sent.
     */
    public final void sendBodyAndCode(String body, int code) {
        context.getDiagnosticMessage().setBody(body);
        context.getDiagnosticMessage().setCode(code);
        context.notifyMessageArrived();
    }

    /**
     * ByteBufUtil.getBytes copies the buffer's readable bytes into the parameter before sending.
     */
    public final void sendMessage(PacketFrame packet) {
        packet.writeTo(context.buffer);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
    }

    /**
     * Key written into the packet by quickExit; subclasses may override it per packet.
     * UnlockProcessor logs 65532 as KEY_ESC.
     */
    public int getQuickExitKey(PacketFrame packet) {
        return 65532;
    }

    /**
     * Overwrites the packet's control key and sends the packet back the same way as sendMessage,
     * with an extra call on davmParameter before the content is set.
     */
    public void quickExit(PacketFrame packet) {
        int key = getQuickExitKey(packet);
        DiagLog.debugAlways("QuickExit==>|%d|%d|%d|%d|", processorId, context.quickExitEnabled ? 1 : 0, enabled ? 1 : 0, key);
        packet.getHeader().getControl().setKey(key);
        packet.writeTo(context.buffer);
        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
    }

    /**
     * Sends no packet of its own; it asks the context to unlock the stream given by the packet's
     * stream id and index with key 65532.
     */
    public final void streamQuickExit(PacketFrame packet) {
        DiagLog.debugAlways("Stream QuickExit==>%d", processorId);
        context.unlockByCds(65532, packet.getHeader().getControl().getStreamId(), packet.getHeader().getControl().getStreamIndex());
    }

    public final boolean isRunning() {
        return running.get();
    }

    public final DiagnosisContext getContext() {
        return context;
    }

    public final ModelProfile getModelProfile() {
        return context.settings.getModelProfile();
    }

    public final UserProfile getUserProfile() {
        return context.settings.getUserProfile();
    }

    /**
     * Optional hooks; they do nothing unless a subclass overrides them.
     */
    public void onPackageInfo(DiagnosticPackageInfo packageInfo) {
    }

    public void onPackageReady(DiagnosticPackageInfo packageInfo) {
    }

    public abstract void onStart(int state);

    public abstract void onStop(int state);

    public abstract void onDavmMessage(DAVMServiceClient client, PacketFrame body, DAVMNotification notification);

    public abstract void onDummyMessage(DavmDummyServiceClient client, PacketFrame body, DummyDAVMNotification notification);

    public abstract boolean onUserInput(UserInput message);
}
