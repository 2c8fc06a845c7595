/*
 * Turns a list frame of labelled values with buttons into JSON for the UI and sends the pressed
 * key back. onDavmMessage keeps the frame in request and reuses one ProgMessage. It reads three
 * UTF-8 strings and a flag byte for each row and posts the message with code 19. onUserInput
 * replies on that same frame for a fixed set of command types, replacing its body with the encoded
 * parameters when any are given. onStart and onStop clear both fields.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ProgMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

public final class ProgHandler extends BaseProcessor {

    public ProgHandler(DiagnosisContext context) {
        super(context, 19, true);
    }

    public ProgMessage prog_message;
    public PacketFrame request;

    @Override
    public void onStart(int stage) {
        prog_message = null;
        this.request = null;
    }

    @Override
    public void onStop(int stage) {
        prog_message = null;
        this.request = null;
    }

    @Override
    public void onDavmMessage(DAVMServiceClient davmClient, PacketFrame request, DAVMNotification notification) {
        this.request = request;

        // The message object is reused between frames; items is cleared and rebuilt at the size of
        // the new row count.
        if (this.prog_message != null) {
            this.prog_message.items = null;
        } else {
            this.prog_message = new ProgMessage();
        }

        // 标题
        this.prog_message.title = request.getHeader().getTitle();
        int handlerRowCount = request.getHeader().getFixedHeader().getRowCount();
        this.prog_message.items = new ProgMessage.ProgItem[handlerRowCount];

        ProgMessage.ProgItem item;
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = request.getBody();
        byteReader.position = request.getBodyIndex();
        for (int r = 0; r < handlerRowCount; r++) {
            // A failing row is printed and left null in items, and the loop reads the next row
            // from wherever the reader stopped.
            try {
                item = new ProgMessage.ProgItem();

                item.explain = byteReader.readString("UTF-8");
                item.value = byteReader.readString("UTF-8");
                item.buttonText = byteReader.readString("UTF-8");
                item.flag = byteReader.readByte();
                // id is the row's position in the list.
                item.id = r;

                this.prog_message.items[r] = item;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String result = JSON.toJSONString(this.prog_message);
        context.getDiagnosticMessage().setBody(result);
        context.getDiagnosticMessage().setCode(19);
        context.notifyMessageArrived();
    }

    @Override
    public void onDummyMessage(DavmDummyServiceClient davmClient, PacketFrame requestFrame, DummyDAVMNotification notification) {
        onDavmMessage(null, requestFrame, null);
    }

    @Override
    public boolean onUserInput(UserInput input) {

        // Only command types 0x05 to 0x07 and 0x11 to 0x13 are answered; any other type returns
        // false without sending.
        int serviceId = request.getHeader().getFixedHeader().getCommandType();
        if (serviceId != 0x05 && serviceId != 0x06 && serviceId != 0x07
                && serviceId != 0x12 && serviceId != 0x11 && serviceId != 0x13) {
            return false;
        }

        String culture = getUserProfile().getCulture();
        int pressed_key = input.getKey();
        byte[] content = null;

        String[] paramStrings = input.getParameters();
        if (paramStrings != null && paramStrings.length > 0) {
            // Parameters are encoded with the user's culture. With no parameters the frame keeps
            // the body it arrived with.
            content = encodeStrings(paramStrings, culture);
        }

        if (content != null) {
            request.setBody(content);
        }

        androidx.activity.b_2.C(request, pressed_key);
        // The pressed key is also set as the header key before the frame is written into the
        // shared buffer and sent.
        request.getHeader().getFixedHeader().setKey(pressed_key);
        request.writeTo(context.buffer);

        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();

        return true;
    }
}
