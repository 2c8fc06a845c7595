/*
 * Handles PT_48 planned-menu frames. Each incoming frame is decoded into a PlannedMenuMessage and
 * published to the context as text with code 48. The frame is also kept, so the user's choice can
 * be answered by sending the same frame back with a new key. Dummy-VM frames take the same decode
 * path.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.PlannedMenuMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import androidx.activity.b_2;
import app.vci.PacketFrame;
import app.dummy.DavmDummyServiceClient;

import io.netty.buffer.ByteBufUtil;

public final class PlannedMenuProcessor extends BaseProcessor {
    public PlannedMenuProcessor(DiagnosisContext context) {
        super(context, 48, true);
    }

    public PacketFrame request;

    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame packet, DAVMNotification r) {
        // Kept for onUserInput, which rewrites and resends this frame; input that comes before any
        // frame has arrived has no frame to reuse.
        this.request = packet;


        String title = packet.getHeader().getTitle();


        ByteUtils.ByteReader reader = new ByteUtils.ByteReader();
        byte[] data = packet.getBody();
        int index = packet.getBodyIndex();
        reader.data = data;
        reader.position = index;


        PlannedMenuMessage message = new PlannedMenuMessage();
        message.title = title;
        // The item count comes from the header's control block, not the body; each item then reads
        // two UTF-8 strings, title before text. A count of 0 leaves items null. Example: count 2
        // reads four strings in the order title, text, title, text.
        int size = packet.getHeader().getControl().getCount();
        if (size > 0) {
            message.items = new PlannedMenuMessage.MenuItem[size];
            for (int i = 0; i < size; i++) {
                PlannedMenuMessage.MenuItem item = new PlannedMenuMessage.MenuItem();
                item.title = reader.readUtf8String();
                item.text = reader.readUtf8String();
                message.items[i] = item;
            }
        }


        context.getDiagnosticMessage().setBody(message.toString());
        context.getDiagnosticMessage().setCode(48);
        context.notifyMessageArrived();
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame packet, DummyDAVMNotification r) {

        onDavmMessage(null, packet, null);

    }

    @Override
    public final boolean onUserInput(UserInput input) {

        // The reply frame is serialized into the shared context buffer, whose bytes become the
        // send parameter's content before sendMessage.
        this.request.getHeader().getControl().setKey(input.getKey());
        request.writeTo(this.context.buffer);
        b_2.y(this.context.davmParameter);
        this.context.davmParameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
        this.context.sendMessage();
        return true;
    }

    @Override
    public final void onStart(int exitprocessorid) {

    }

    @Override
    public final void onStop(int exitprocessorid) {

    }
}
