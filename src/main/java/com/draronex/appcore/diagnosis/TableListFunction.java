/*
 * Turns a packet of table rows into a TListMessage, publishes it as JSON with code 35, then clears
 * the rows. Each row is read from the data as a text string, a help string and a status byte, and
 * the header's item count sets how many rows there are. onUserInput writes any non-negative key
 * into the stored packet and sends it.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.TListMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

public final class TableListFunction extends BaseProcessor {

    public TListMessage listMessage;
    public PacketFrame request;
    /**
     * Created once and pointed at each new packet's data and offset.
     */
    public ByteReader byteReader;

    @Override
    public final void onStart(int previousState) {
        request = null;
        listMessage = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient dc, PacketFrame message, DAVMNotification dn) {
        if (listMessage == null) {
            listMessage = new TListMessage();
        }

        this.request = message;
        listMessage.title = message.getHeader().getTitle();
        int itemsCount = message.getHeader().getAttributes().getItemCount();
        listMessage.items = new TListMessage.Item[itemsCount];
        if (byteReader == null) {
            byteReader = new ByteReader();
        }

        byteReader.data = message.getData();
        byteReader.position = message.getDataOffset();
        for (int i = 0; i < itemsCount; i++) {
            // A failure is printed and the loop moves to the next row, reading from wherever the
            // position was left.
            try {
                //title
                //help
                //status
                listMessage.items[i] = new TListMessage.Item();
                listMessage.items[i].text = CommonUtils.deleteSpecifiedCharactersForJsonFast(byteReader.readString("UTF-8"));
                listMessage.items[i].help = CommonUtils.deleteSpecifiedCharactersForJsonFast(byteReader.readString("UTF-8"));
                // Masked so the status stays in 0 to 255; byte 0xFF becomes 255, not -1.
                listMessage.items[i].status = 255 & byteReader.readByte();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        context.getDiagnosticMessage().setBody(listMessage.toJsonString());
        context.getDiagnosticMessage().setCode(35);
        context.notifyMessageArrived();
        //clear after sending
        listMessage.title = null;
        for (int i = 0; i < itemsCount; i++) {
            try {
                listMessage.items[i].text = null;
                listMessage.items[i].help = null;
                listMessage.items[i] = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dc, PacketFrame message, DummyDAVMNotification dn) {
        onDavmMessage((DAVMServiceClient) null, message, (DAVMNotification) null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        // Negative keys count as handled but nothing is sent.
        if (userInput.getKey() >= 0) {
            request.getHeader().getAttributes().setKey(userInput.getKey());
            // The packet is serialized into the context buffer, and those bytes become the message
            // content before sendMessage.
            request.writeTo(this.context.buffer);
            //send
            androidx.activity.b_2.y(this.context.davmParameter);
            this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
            context.sendMessage();
        }

        return true;
    }

    @Override
    public final void onStop(int nextState) {
        request = null;
        listMessage = null;
    }

    public TableListFunction(DiagnosisContext context) {
        super(context, 35, true);
    }
}
