/*
 * Shows a picture prompt and returns the user's answer in the same frame. Each incoming frame is
 * kept as request, and its title, prompt and path are published as JSON under code 26. An input
 * with key 0 or 65532 is written into that frame's header and sent back, while other keys are
 * rejected.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PictureMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

public final class PictureHandler extends BaseProcessor {
    public PacketFrame request;

    public PictureHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 26, true);
    }

    @Override
    public final void onStart(int i) {
        // Cleared at session start so an input cannot answer a frame from an earlier session.
        this.request = null;
    }

    @Override
    public final void onStop(int i) {
        this.request = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification davmNotification) {
        this.request = frame;
        PictureMessage pictureMessage = new PictureMessage();
        pictureMessage.title = frame.getHeader().getTitle();
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = frame.getBody();
        byteReader.position = frame.getBodyIndex();
        // If reading prompt or path throws, the trace is printed and the message is still
        // published with whichever fields were read.
        try {
            pictureMessage.prompt = byteReader.readString("UTF-8");
            pictureMessage.path = byteReader.readString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBodyAndCode(JSON.toJSONString(pictureMessage), 26);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummy, PacketFrame frame, DummyDAVMNotification davmNotification) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Only keys 0 and 65532 are accepted; returning false reports the input as not handled and
        // nothing is sent.
        if (userInput.getKey() != 0 && userInput.getKey() != 65532) {
            return false;
        }
        // The stored request is reused as the reply, with only the key changed; a frame must have
        // arrived first.
        this.request.getHeader().getDetail().setKey(userInput.getKey());
        sendMessage(this.request);
        return true;
    }
}
