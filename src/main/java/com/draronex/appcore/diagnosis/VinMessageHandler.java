/*
 * Handles message and VIN packets from the diagnostic service, and decides when to send unlock
 * keys back as system commands. onDavmMessage branches on the flag from b_2.e. Flag 16 carries VIN
 * details that may be saved to a file and passed to the listener. Other flags become text
 * messages, published only when they differ from the last one. onUserInput can defer key 65532
 * until the next flag 14 or 15 packet, sharing unlockPending with onDavmMessage; onStart resets
 * that state.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.MessageMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import androidx.activity.b_2;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import app.archive.FileUtils;
import diag.log.DiagLog;
import storage.StoragePaths;

import java.io.UnsupportedEncodingException;

public final class VinMessageHandler extends BaseProcessor {
    /**
     * Last published message; its flag, index and text are compared to suppress repeats.
     */
    public MessageMessage lastMessage;
    public ByteUtils.ByteReader byteReader;
    /**
     * Set when onUserInput held back key 65532. The next flag 14 or 15 packet sends it and clears
     * this.
     */
    public boolean unlockPending;

    public VinMessageHandler(DiagnosisContext context) {
        super(context, 4, true);
    }

    @Override
    public final void onStart(int messageType) {
        unlockPending = false;
        lastMessage = null;
    }

    @Override
    public final void onStop(int messageType) {

    }

    @Override
    public final void onDavmMessage(DAVMServiceClient serviceClient, PacketFrame message, DAVMNotification notification) {
        //根据包头解析出当前的消息类型
        int flag = b_2.e(message);
        // Flags 14 and 15 unlock right away, with the held 65532 if pending or else 65529. They
        // then still fall through to the message branch below.
        if (flag == 15 || flag == 14) {
            sendUnlockWithKey(unlockPending?65532:65529);
            if(unlockPending){
                unlockPending = false;
            }
        }
        if (flag == 16) {
            //如果是车架号消息 封装成车架号信息 然后回调系列号信息回调接口
            final VinDetailMessage vinContent = new VinDetailMessage();
            vinContent.flag = b_2.e(message);
            vinContent.title = message.getHeader().getTitle();
            vinContent.vin = context.diagnosticName;
            //根据body的字节解析body的消息体
            if (byteReader == null) {
                byteReader = new ByteUtils.ByteReader();
            }
            byteReader.data = message.getBody();
            byteReader.position = message.getBodyIndex();
            // Text and scan path are read only when the context's message code is 1. An exception
            // while reading or writing is printed, and the unlock below still runs.
            if (context.messageCode == 1) {
                try {
                    vinContent.text = byteReader.readString("UTF-8");

                    context.extraInfo = byteReader.readString("UTF-8");
                    vinContent.scanPath = context.extraInfo;
                    Context androidContext = context.context;
                    String vin = vinContent.vin;
                    // The scan path is saved to a file derived from the VIN only when both are
                    // non-empty.
                    if (!TextUtils.isEmpty(vin) && !TextUtils.isEmpty(context.extraInfo)) {
                        FileUtils.writeFile(StoragePaths.getVinScanPath(androidContext, vin),context.extraInfo, false, "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] jsonBytes = null;
                String reportJson = vinContent.toJsonString();
                try {
                    jsonBytes = reportJson.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                DiagnosticListener listener = context.listener;
                // The listener gets the VIN JSON only while the context is not yet ready.
                if (!context.ready.get() && listener != null) {
                    listener.onDiagnosticUserMessageArrived(121,
                            0x04,
                            jsonBytes);
                }
            }
            // Every flag 16 packet ends with an unlock using key 1, whatever the message code.
            sendUnlockWithKey(1);

        } else {
            //如果是消息 封装成消息 然后回调消息回调接口
            if (lastMessage == null) {
                lastMessage = new MessageMessage();
            }
            boolean typeEquals = lastMessage.flag == flag;
            int index = message.getHeader().getCommand().getIndex();
            boolean indexEquals = lastMessage.index == index;
            // A repeated flag 14 packet with the same index is dropped without reading its body.
            if (flag != 14 || !typeEquals || !indexEquals) {
                if (byteReader == null) {
                    byteReader = new ByteUtils.ByteReader();
                }
                //根据body的字节解析body的消息体
                byteReader.data = message.getBody();
                byteReader.position = message.getBodyIndex();
                String title = message.getHeader().getTitle();
                String text = CommonUtils.deleteSpecifiedCharactersForJsonFast(byteReader.readString("UTF-8"));
                boolean textEquals = TextUtils.equals(lastMessage.text, text);
                //判断是否重复 重复的不进行回调
                if (!typeEquals || !indexEquals || !textEquals) {
                    lastMessage.title = title;
                    lastMessage.flag = flag;
                    lastMessage.index = index;
                    lastMessage.text = text;
                    DiagLog.debug("MSG: %s", text);
                    context.getDiagnosticMessage().setBody(lastMessage.toJsonString());
                    context.getDiagnosticMessage().setCode(4);
                    context.notifyMessageArrived();
                }
            }
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient serviceClient, PacketFrame message, DummyDAVMNotification notification) {
        onDavmMessage(null, message, null);
    }

    @Override
    public final int getQuickExitKey(PacketFrame message) {
        // Flags map to keys in pairs; any flag outside 2 to 10 gives 1.
        switch (b_2.e(message)) {
            case 2:
                return 3;
            case 3:
            case 4:
                return 6;
            case 5:
            case 6:
                return 2;
            case 7:
            case 8:
                return 11;
            case 9:
            case 10:
                return 12;
            default:
                return 1;
        }
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        if (lastMessage != null) {
            // Clearing the text makes the next message count as new even if its text repeats,
            // unless that text is also empty.
            lastMessage.text = "";
        }
        // Only the first 65532 is deferred. A second one while pending, and any other key, is sent
        // at once.
        if (!unlockPending && input.getKey() == 65532) {
            // 先记录该按键，在下一条 14/15 类型消息到达时再解锁
            unlockPending = true;
        } else {
            sendUnlockWithKey(input.getKey());
        }
        return true;
    }
    public final void sendUnlockWithKey(int key) {
        // The key is sent as its decimal string, so 65529 becomes "65529".
        context.sendSystemCommand("UNLOCK_WITH_SELECTED_KEY", String.valueOf(key));
    }

}
