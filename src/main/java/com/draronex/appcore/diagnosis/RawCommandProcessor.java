/*
 * Handles PT_28 raw-command frames. The body gives two required bytes and an optional third; these
 * are published as JSON with code 28 after the context cache is cleared. The frame and its b_2.e
 * type are kept. The user's reply resends the frame, either with a command body for key 65530 or
 * through b_2.C with 0.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import androidx.activity.b_2;
import app.vci.PacketFrame;
import app.dummy.DavmDummyServiceClient;
import model.RawCommandMessage;

import io.netty.buffer.ByteBufUtil;

/**
 * 适用于PT_28
 */
public final class RawCommandProcessor extends BaseProcessor {

    public RawCommandProcessor(DiagnosisContext context) {
        super(context, 28, true);
    }

    public PacketFrame request;
    public int type;

    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame data, DAVMNotification r) {
        this.request = data;
        type = b_2.e(data);

        byte[] b = data.getBody();
        int i = data.getBodyIndex();
        // Reading starts at the body index. Fewer than two bytes from there throws
        // IndexOutOfBoundsException, while a missing third byte leaves b3 null.
        if (b == null || b.length == 0 || i >= b.length) {
            throw new IndexOutOfBoundsException();
        }
        byte b1 = b[i++];
        if (b.length == 0 || i >= b.length) {
            throw new IndexOutOfBoundsException();
        }
        byte b2 = b[i++];
        Integer b3 = null;
        try {
            if (b.length == 0 || i >= b.length) {
                throw new IndexOutOfBoundsException();
            }
            b3 = b[i] & 0xff;
        } catch (Exception e) {
            // the third byte is optional
        }

        context.cache.clear();

        RawCommandMessage message = new RawCommandMessage();
        // Bytes are widened without sign, so 0xF0 (-16 as a Java byte) is published as 240.
        message.b1 = b1 & 0xff;
        message.b2 = b2 & 0xff;
        message.b3 = b3;
        context.getDiagnosticMessage().setBody(JSON.toJSONString(message));
        context.getDiagnosticMessage().setCode(28);
        context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame packet, DummyDAVMNotification r) {
        onDavmMessage(null, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput params) {
        if (params.getKey() == 65530) {
            request.getHeader().getControl().setKey(65530);
            int[] intParametes = params.getIntParameters();
            // Each int parameter keeps only its low 8 bits, e.g. 0x1A3 is sent as 0xA3. The fourth
            // byte is filled only for type 2 and stays 0 otherwise, so the body is always four
            // bytes. Key 65530 needs at least three int parameters, or four for type 2.
            byte[] request = new byte[4];
            request[0] = (byte) (intParametes[0] & 0xff);
            request[1] = (byte) (intParametes[1] & 0xff);
            request[2] = (byte) (intParametes[2] & 0xff);
            if (type == 2) {
                request[3] = (byte) (intParametes[3] & 0xff);
            }
            this.request.setBody(request);
        } else {
            b_2.C(request, 0);
        }

        // 更新PacketFrame缓存
        request.writeTo(context.buffer);
        b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }

    @Override
    public final void onStart(int exitprocessorid) {

    }

    @Override
    public final void onStop(int exitprocessorid) {

    }
}
