/*
 * Shows a list frame to the user and sends back which entries were picked. onDavmMessage keeps the
 * frame, reads its title, item strings and a maximum selection count into listMessage, and
 * notifies the UI with its JSON under code 13; if an item cannot be read, the frame is answered
 * with key 65532 and nothing is shown. onUserInput then builds the reply on context.buffer from
 * the kept frame's header and the user's selections and sends it, so a frame must have arrived
 * first. onStart and onStop create and clear this per-session state.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ListMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import androidx.activity.b_2;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

import io.netty.buffer.ByteBufUtil;

public final class ListDiagnosisFunction extends BaseProcessor {

    /**
     * Created in onStart if absent and dropped in onStop; onDavmMessage fills it and onUserInput
     * sizes an empty reply from items.length.
     */
    public ListMessage listMessage;
    /**
     * The last list frame; its header is reused as the header of the reply built in onUserInput.
     */
    public PacketFrame response;

    public ListDiagnosisFunction(DiagnosisContext context) {
        super(context, 13, true);
    }

    @Override
    public final void onStart(int cause) {
        this.response = null;
        if (this.listMessage == null) {
            this.listMessage = new ListMessage();
        }
    }

    @Override
    public final void onStop(int cause) {
        this.listMessage = null;
        this.response = null;
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient serviceClient, PacketFrame packet, DAVMNotification notification) {
        this.response = packet;
        this.listMessage.title = packet.getHeader().getTitle();
        int itemCount = packet.getHeader().getParams().getItemCount();
        this.listMessage.items = new String[itemCount];

        // Strings are read from the frame's own data starting at its data offset, in list order,
        // followed by one unsigned 16-bit maximum selection count.
        ByteReader reader = new ByteReader();
        reader.data = packet.getData();
        reader.position = packet.getDataOffset();

        for (int i = 0; i < itemCount; i++) {
            try {
                this.listMessage.items[i] = reader.readString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                // a broken list is not shown; the frame is answered with the back key instead
                context.unlockWithKey(65532);
                return;
            }
        }

        this.listMessage.maxSelectedNum = reader.readUInt16();

        String json = JSON.toJSONString(listMessage);
        context.getDiagnosticMessage().setBody(json);
        context.getDiagnosticMessage().setCode(13);
        context.notifyMessageArrived();
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        int key = userInput.getKey();
        // Negative keys send nothing but are still reported as handled.
        if (key < 0) {
            return true;
        }

        int selectionCount = 0;
        int[] selections = userInput.getIntParameters();
        // Only positive entries count as selected; with [0, 1, 1, 0, 1] the count is 3.
        if (selections != null && selections.length != 0) {
            for (int selection : selections) {
                if (selection > 0) {
                    selectionCount++;
                }
            }
        } else {
            // Without selections, an all-zero array sized to the list is sent, so the reply still
            // carries one entry per item and a count of 0.
            selections = new int[listMessage.items.length];
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 0;
            }
            // nothing selected: answer with the back key
            key = 65532;
        }

        b_2.C(response, key);
        // Reply layout: the stored header, the selected count as a 16-bit value, then one 16-bit
        // value per list entry.
        response.getHeader().writeTo(context.buffer);
        context.buffer.writeShort(selectionCount);

        // selected entries are renumbered 1..n in list order
        int seq = 1;
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] > 0) {
                // Example: [0, 1, 1, 0, 1] is written as 0, 1, 2, 0, 3.
                selections[i] = seq++;
            }
            context.buffer.writeShort(selections[i]);
        }

        b_2.y(context.davmParameter);
        // The buffer's bytes become the message content before it is sent.
        context.davmParameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendMessage();
        return true;
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient dummyServiceClient, PacketFrame packet,
            DummyDAVMNotification notification) {
        onDavmMessage(null, packet, null);
    }
}
