/*
 * Decodes a version-information frame into name/value items and a set of buttons. The result is
 * published as JSON with code 8 and also stored on context.versionMessage. Header flag bits 0 and
 * 1 each add a button whose text is read from the body after the items, and a final button with
 * key 65532 is always added. That final button is preceded by an OK button with key 65530 when
 * subType is positive. On user input the key and any selected index are written into the stored
 * frame, which is sent back.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.appcore.diagnosis.message.VersionMessage;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;

public final class VersionInfoHandler extends BaseProcessor {
    public PacketFrame request;
    public VersionMessage versionMessage;

    public VersionInfoHandler(DiagnosisContext diagnosisContext) {
        super(diagnosisContext, 8, true);
    }

    @Override
    public final void onStart(int i) {
        // Both fields are cleared per session, so the first frame of a session always builds a
        // fresh message.
        this.request = null;
        this.versionMessage = null;
    }

    @Override
    public final void onStop(int i) {
        this.request = null;
        this.versionMessage = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification davmNotification) {
        boolean hasSecondButton;
        this.request = frame;
        // Within a session the message object is reused, and each frame overwrites its title,
        // items and buttons.
        if (this.versionMessage == null) {
            this.versionMessage = new VersionMessage();
            this.versionMessage.items = null;
        }
        this.versionMessage.title = frame.getHeader().getTitle();
        ArrayList buttonList = new ArrayList();
        // Items are selectable only when the value taken from the frame by b_2.e is positive.
        this.versionMessage.canSelectItem = androidx.activity.b_2.e(frame) > 0;
        int i = 0;
        // The item count comes from the header detail, not from the body; each item is a name
        // string followed by a value string.
        int count = this.request.getHeader().getDetail().getCount();
        this.versionMessage.items = new VersionMessage.VersionItem[count];
        ByteUtils.ByteReader byteReader = new ByteUtils.ByteReader();
        byteReader.data = this.request.getBody();
        byteReader.position = this.request.getBodyIndex();
        DTCMessage.ButtonItem buttonItem;
        while (i < count) {
            // A failed item leaves its slot null; the loop goes on with the next index, reading
            // from wherever the reader stopped.
            try {
                VersionMessage.VersionItem versionItem = new VersionMessage.VersionItem();
                versionItem.name = byteReader.readString("UTF-8");
                versionItem.value = byteReader.readString("UTF-8");
                this.versionMessage.items[i] = versionItem;
            } catch (Exception e) {
                // An item that fails to decode is left empty.
            }
            i++;
        }
        // Flags 3 add both buttons, with the first text read before the second; flags 2 add only
        // the second button, with key 65505.
        int flags = this.request.getHeader().getDetail().getFlags();
        boolean hasFirstButton = true;
        if ((flags & 2) > 0) {
            hasSecondButton = true;
        } else {
            hasSecondButton = false;
        }
        if ((flags & 1) <= 0) {
            hasFirstButton = false;
        }
        // The reads below must follow the body order: the text for bit 0 first, then the text for
        // bit 1.
        if (hasFirstButton) {
            buttonItem = new DTCMessage.ButtonItem();
            buttonItem.text = byteReader.readString("UTF-8");
            buttonItem.mask = 0;
            buttonItem.enabled = true;
            buttonItem.key = 65504;
            buttonList.add(buttonItem);
        }
        if (hasSecondButton) {
            buttonItem = new DTCMessage.ButtonItem();
            buttonItem.text = byteReader.readString("UTF-8");
            buttonItem.mask = 0;
            buttonItem.enabled = true;
            buttonItem.key = 65505;
            buttonList.add(buttonItem);
        }
        // The texts are passed on as literal strings such as "R.text.OK" and are not resolved to
        // resources here.
        String buttonText = "R.text.OK";
        // With a positive subType, OK (65530) and Cancel (65532) are added; otherwise a single
        // button labelled "R.text.OK" takes key 65532.
        if (this.request.getHeader().getDetail().getSubType() > 0) {
            buttonItem = new DTCMessage.ButtonItem();
            buttonItem.text = buttonText;
            buttonItem.mask = 0;
            buttonItem.enabled = true;
            buttonItem.key = 65530;
            buttonList.add(buttonItem);
            buttonItem = new DTCMessage.ButtonItem();
            buttonText = "R.text.Cancel";
        } else {
            buttonItem = new DTCMessage.ButtonItem();
        }
        buttonItem.text = buttonText;
        buttonItem.mask = 0;
        buttonItem.enabled = true;
        buttonItem.key = 65532;
        buttonList.add(buttonItem);
        if (buttonList.size() > 0) {
            DTCMessage.ButtonItem[] buttons = new DTCMessage.ButtonItem[buttonList.size()];
            buttonList.toArray(buttons);
            this.versionMessage.buttons = buttons;
            buttonList.clear();
        }
        // The message is also stored on the context, so other code can read the last decoded
        // version screen.
        this.context.versionMessage = this.versionMessage;
        this.context.getDiagnosticMessage().setBody(JSON.toJSONString(this.versionMessage));
        this.context.getDiagnosticMessage().setCode(8);
        this.context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummy, PacketFrame frame, DummyDAVMNotification davmNotification) {
        onDavmMessage(null, frame, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        boolean hasParameters;
        if (userInput.getParameters() == null || userInput.getParameters().length <= 0) {
            hasParameters = false;
        } else {
            hasParameters = true;
        }
        if (hasParameters) {
            // The selected index is the first parameter parsed with Integer.valueOf; a non-numeric
            // value throws NumberFormatException and nothing is sent.
            this.request.getHeader().getDetail().setSelectedIndex(Integer.valueOf(userInput.getParameters()[0]));
        }
        // request must come from an earlier onDavmMessage; the key is written into it before the
        // frame is serialised into the shared buffer and sent.
        this.request.getHeader().getDetail().setKey(userInput.getKey());
        this.request.writeTo(this.context.buffer);
        androidx.activity.b_2.y(this.context.davmParameter);
        this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendMessage();
        return true;
    }
}
