/*
 * Handles PT_47 planned-testing frames. The page type from b_2.e selects the layout: 0 and 2 are
 * an init page (2 adds selectable texts) that is answered at once, and 1 is a DTC page with
 * per-code tabs; every layout ends with a button list. The decoded page is published with code 47
 * only when its text differs from the last one. User input is sent straight away on a DTC page,
 * sent as text for key 65522, and otherwise held in pendingInput until the next init page replies
 * with it.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.PlannedTestingMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import androidx.activity.b_2;
import app.vci.PacketFrame;
import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

/**
 * 适用于PT_47
 */
public final class PlannedTestingProcessor extends BaseProcessor {

    public PlannedTestingProcessor(DiagnosisContext context) {
        super(context, 47, true);
    }

    /**
     * Last received frame; every reply reuses it with a new key and body.
     */
    public PacketFrame request;
    public String lastMessage = "";
    /**
     * Type of the last decoded page, -1 before any page; onUserInput sends directly only while it
     * is 1.
     */
    public int messageType = -1;
    /**
     * Input kept until the next init page, which sends it as its reply and then clears it.
     */
    public UserInput pendingInput;

    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame packet, DAVMNotification r) {
        this.request = packet;
        String title = packet.getHeader().getTitle();
        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        byte[] data = packet.getBody();
        int index = packet.getBodyIndex();
        reader.data = data;
        reader.position = index;
        PlannedTestingMessage message = new PlannedTestingMessage();
        message.title = title;
        int type = b_2.e(packet);
        messageType = type;
        message.type = type;
        int size;
        switch (type) {
            case 0:
            case 2: {
                //初始化
                message.initPage = new PlannedTestingMessage.InitPage();
                message.initPage.description = reader.readUtf8String();
                // The tab count is a 16-bit unsigned value, so 0 to 65535; each tab is one
                // unsigned type byte followed by a UTF-8 parameter. Zero tabs leave tabItems null.
                size = reader.readUInt16();
                if (size > 0) {
                    message.initPage.tabItems = new PlannedTestingMessage.TabItem[size];
                    for (int i = 0; i < size; i++) {
                        PlannedTestingMessage.TabItem item = new PlannedTestingMessage.TabItem();
                        item.type = reader.readByte() & 0xFF;
                        item.parameter = reader.readUtf8String();
                        message.initPage.tabItems[i] = item;
                    }
                }
                // Only type 2 carries select texts after the tabs; unlike tabItems, a count of 0
                // gives an empty array rather than null.
                if (message.type == 2) {
                    size = reader.readUInt16();
                    message.selectTexts = new String[size];
                    for (int i = 0; i < size; i++){
                        message.selectTexts[i] = reader.readUtf8String();
                    }
                }
                // Init pages are answered without waiting for the user: with the held input's key,
                // or else through b_2.C with 65529 when nothing is held.
                if (pendingInput != null) {
                    request.getHeader().getControl().setKey(pendingInput.getKey());
                    // This local array shadows the field, so this.request below still names the
                    // frame. Only the first int parameter is sent, narrowed to a short: 70000
                    // becomes 4464 (70000 - 65536). Without int parameters the body is set to
                    // null.
                    byte[] request = null;
                    if (pendingInput.getIntParameters() != null) {
                        request = new byte[2];
                        byte[] b = CommonUtils.toBytes((short) pendingInput.getIntParameters()[0]);
                        System.arraycopy(b, 0, request, 0, b.length);
                    }
                    this.request.setBody(request);
                } else {
                    b_2.C(this.request, 65529);
                }

                request.writeTo(context.buffer);
                b_2.y(context.davmParameter);
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
                context.sendMessage();
                // Cleared only after the reply is sent, so held input answers one init page.
                pendingInput = null;
            } break;
            case 1: {
                //DTC
                message.dtcPage = new PlannedTestingMessage.DTCPage();
                message.dtcPage.title = reader.readUtf8String();
                size = reader.readUInt16();
                if (size > 0) {
                    message.dtcPage.dtcItems = new PlannedTestingMessage.DTCItem[size];
                    for (int i = 0; i < size; i++) {
                        PlannedTestingMessage.DTCItem item = new PlannedTestingMessage.DTCItem();
                        item.code = reader.readUtf8String();
                        item.description = reader.readUtf8String();
                        // Each DTC item reads its code, then its description, then its own tab
                        // list in the same byte-and-string form as the init page tabs.
                        int tabSize = reader.readUInt16();
                        if (tabSize > 0) {
                            item.tabItems = new PlannedTestingMessage.TabItem[tabSize];
                            for (int j = 0; j < tabSize; j++) {
                                PlannedTestingMessage.TabItem tab = new PlannedTestingMessage.TabItem();
                                tab.type = reader.readByte() & 0xFF;
                                tab.parameter = reader.readUtf8String();
                                item.tabItems[j] = tab;
                            }
                        }
                        message.dtcPage.dtcItems[i] = item;
                    }
                }
            } break;
        }
        // Read after the page section for every type, including types outside 0 to 2, which have
        // no page section; each button is its text followed by an unsigned state byte.
        size = reader.readUInt16();
        if (size > 0) {
            message.buttons = new PlannedTestingMessage.ButtonItem[size];
            for (int i = 0; i < size; i++) {
                PlannedTestingMessage.ButtonItem item = new PlannedTestingMessage.ButtonItem();
                item.text = reader.readUtf8String();
                item.state = reader.readByte() & 0xFF;
                message.buttons[i] = item;
            }
        }

        // only notify when the page content changed
        String text = message.toString();
        if (!lastMessage.equals(text)) {
            lastMessage = text;
            context.getDiagnosticMessage().setBody(text);
            context.getDiagnosticMessage().setCode(47);
            context.notifyMessageArrived();
        }
    }

    @Override
    public final synchronized void onDummyMessage(DavmDummyServiceClient sender, PacketFrame packet, DummyDAVMNotification r) {
        onDavmMessage(null, packet, null);
    }

    @Override
    public final synchronized boolean onUserInput(UserInput userInput) {
        // Key 65522 sends the first string parameter, encoded for the user profile's culture; a
        // null encoding becomes a single zero byte. Without string parameters nothing is sent, yet
        // true is still returned.
        if (userInput.getKey() == 65522) {
            String[] parameters = userInput.getParameters();
            if (parameters != null && parameters.length > 0) {
                String lang = context.settings.getUserProfile().getCulture();
                byte[] content = BaseProcessor.encodeString(parameters[0], lang);
                if (content == null) {
                    content = new byte[]{0};
                }
                this.request.setBody(content);
                this.request.getHeader().getControl().setKey(userInput.getKey());
                this.request.writeTo(this.context.buffer);
                this.context.davmParameter.setMessageTime(new Date());
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                context.sendMessage();
            }
        } else {
            // A DTC page accepts input at once, with the body built as in the init-page reply; on
            // any other page the input waits in pendingInput and replaces any earlier one.
            if (this.messageType == 1) {
                this.request.getHeader().getControl().setKey(userInput.getKey());
                byte[] request = null;
                if (userInput.getIntParameters() != null) {
                    request = new byte[2];
                    byte[] b = CommonUtils.toBytes((short) userInput.getIntParameters()[0]);
                    System.arraycopy(b, 0, request, 0, b.length);
                }
                this.request.setBody(request);
                this.request.writeTo(this.context.buffer);
                this.context.davmParameter.setMessageTime(new Date());
                context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                context.sendMessage();
            } else {
                this.pendingInput = userInput;
            }
        }
        return true;
    }

    @Override
    public final void onStart(int exitprocessorid) {
        // Clearing lastMessage makes the first page after a start publish even if it equals the
        // last one shown.
        lastMessage = "";
        messageType = -1;
    }

    @Override
    public final void onStop(int exitprocessorid) {
        lastMessage = "";
        messageType = -1;
        pendingInput = null;
    }
}
