/*
 * Passes a frame's string body to the app as message code 71 and sends the user's reply back in
 * that same frame. onDavmMessage stores the frame in request; onUserInput later rewrites its body
 * and key, serialises it into the context buffer and sends it, so a reply needs an earlier frame.
 * Dummy frames take the live path.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import io.netty.buffer.ByteBufUtil;

public final class RawDataHandler extends BaseProcessor {
    public PacketFrame request;

    @Override
    public final void onStart(int i) {
    }

    @Override
    public final void onStop(int i) {
    }

    public RawDataHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 71, true);
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification davmNotification) {
        this.request = frame;
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = this.request.getBody();
        byteReader.position = this.request.getBodyIndex();
        // The body is published as the raw string, without any JSON wrapping.
        String body = byteReader.readUtf8String();
        this.context.getDiagnosticMessage().setBody(body);
        this.context.getDiagnosticMessage().setCode(71);
        this.context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummy, PacketFrame frame, DummyDAVMNotification davmNotification) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // A null input is reported as not handled and nothing is sent.
        if (userInput == null) {
            return false;
        }
        int key = userInput.getKey();
        String[] parameters = userInput.getParameters();
        // Parameters replace the body only when some are present and encodeStrings returns
        // non-null; otherwise the original body is sent back unchanged.
        if (parameters != null && parameters.length > 0) {
            byte[] encoded = encodeStrings(parameters, null);
            if (encoded != null) {
                this.request.setBody(encoded);
            }
        }
        androidx.activity.b_2.C(this.request, key);
        // The frame is serialised into the shared context buffer first, and those bytes then
        // become the message content that sendMessage transmits.
        this.request.writeTo(this.context.buffer);
        androidx.activity.b_2.y(this.context.davmParameter);
        this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendMessage();
        return true;
    }
}
