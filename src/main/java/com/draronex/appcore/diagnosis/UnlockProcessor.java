/*
 * Posts text from incoming packets to the UI with code 67 and answers each packet with the user's
 * pending input, in a mode read from every packet. In mode 1 the input waits for the next packet,
 * which releases it; if no input is pending, that packet unlocks with key 65529. In any other
 * mode, input is released as soon as it arrives. The same text arriving again within one second is
 * not reposted.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.StringChecks;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import io.netty.buffer.ByteBufUtil;
import diag.log.DiagLog;
import app.vci.PacketFrame;

public final class UnlockProcessor extends BaseProcessor {
    public PacketFrame request;
    public UserInput pendingInput;
    public int messageModel;
    public String lastText;
    public long lastTime;

    @Override
    public final void onStart(int state) {
    }

    @Override
    public final void onStop(int state) {
        lastText = "";
        lastTime = 0;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame body, DAVMNotification notification) {
        request = body;
        // messageModel is stored from the packet; onUserInput uses it to decide whether to release
        // input at once.
        DiagLog.debug("%s message model: %d", "PT_JUI", messageModel = androidx.activity.b_2.e(body));
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        reader.data = body.getBody();
        reader.position = body.getBodyIndex();
        String text = reader.readUtf8String();

        // 避免1000ms内重复发送相同的数据
        long time = System.currentTimeMillis();
        // Posts when the text changes or more than 1000 ms have passed since the last packet. Same
        // text at 0 ms and 600 ms is posted once; at 1700 ms it is posted again, because lastTime
        // moved to 600.
        if (!StringChecks.equals(text, lastText) || time - lastTime > 1000) {
            context.getDiagnosticMessage().setBody(text);
            context.getDiagnosticMessage().setCode(67);
            context.notifyMessageArrived();
        }

        lastText = text;
        lastTime = time;

        // 模式为1时，立即处理挂起的输入
        if (messageModel == 1) {
            unlockPending(messageModel);
        }
    }

    @Override
    public final boolean onUserInput(UserInput message) {
        // Clearing lastText and lastTime makes the next packet's text post even if it is
        // unchanged.
        pendingInput = message;
        lastText = "";
        lastTime = 0;

        // 模式为1时，等待下一条消息再处理
        if (messageModel != 1) {
            unlockPending(0);
        }

        return true;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame body, DummyDAVMNotification notification) {
        onDavmMessage(null, body, null);
    }

    /**
     * Key 65532 unlocks through the context without sending a packet. Any other key is written
     * into request and sent, with all parameters joined as zero-terminated strings in the default
     * charset. Afterwards pendingInput and messageModel reset, so later input is sent at once
     * until a new packet sets mode 1 again.
     */
    public final void unlockPending(int model) {
        // With no pending input, only mode 1 does anything; a call from onUserInput with a null
        // input has no effect.
        if (pendingInput == null && 1 == model) {
            DiagLog.debug("%s unlock KEY_NONE...", "PT_JUI");
            context.unlockWithKey(65529);
        } else if (pendingInput != null) {
            if (pendingInput.getKey() == 65532) {
                DiagLog.debug("%s unlock KEY_ESC...", "PT_JUI");
                context.unlockWithKey(65532);
            } else {
                DiagLog.debug("%s unlock key %d...", "PT_JUI", pendingInput.getKey());
                int key = pendingInput.getKey();
                String[] params = pendingInput.getParameters();
                if (params != null && params.length > 0) {
                    // A null result, for example from an encoding failure, leaves the previous
                    // body in place.
                    byte[] fields = encodeStrings(params, null);
                    if (fields != null) {
                        request.setBody(fields);
                    }
                }

                androidx.activity.b_2.C(request, key);
                request.writeTo(context.buffer);
                androidx.activity.b_2.y(context.davmParameter);
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendMessage();
            }

            pendingInput = null;
            messageModel = 0;
        }
    }

    public UnlockProcessor(DiagnosisContext context) {
        super(context, 67, true);
    }
}
