/*
 * Turns each smart-diagnosis frame into a SmartMessage, pushes it to the front end as JSON with
 * code 34, and then unlocks the service with a key. onStart must run before the first frame,
 * because it creates the shared message object that onDavmMessage fills, and it also prepares
 * trace recording. onDummyMessage sends dummy frames through the same parsing path. onUserInput
 * keeps non-negative input in pendingInput. The next frame uses its key for the unlock and then
 * consumes it, and without such input the key is 65529.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.SmartMessage;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

/**
 * Smart diagnosis processor
 *
 */
public final class SmartHandler extends BaseProcessor {
    /**
     * Last non-negative interaction code
     */
    public UserInput pendingInput;

    /**
     * Constructor, create smart diagnosis processor
     *
     * @param context Executing context object
     */
    public SmartHandler(DiagnosisContext context) {
        // 34 is the same code set on each outgoing diagnostic message.
        super(context, 34, true);
    }

    /**
     * Created once in onStart and refilled by every frame, so title and buttons from the previous
     * frame are overwritten.
     */
    public SmartMessage message = null;

    /**
     * Diagnosis start callback
     */
    @Override
    public final void onStart(int code) {
        /* Prepare to record all communication messages of diagnosis */
        context.prepareTraceFile();

        if (message == null) {
            message = new SmartMessage();
        }
    }

    /**
     * Handle diag notifications
     *
     * @param sender   Sender object
     * @param response Response message
     * @param message  Notification message
     */
    @Override
    public final void onDavmMessage(DAVMServiceClient sender, PacketFrame response, DAVMNotification message) {
        this.message.title = response.getHeader().getTitle();
        // The number of items comes from the format's position value, not its count.
        int itemcount = response.getHeader().getFormat().getPosition();

        byte[] body = response.getBody();
        ByteUtils.ByteReader br = new ByteUtils.ByteReader();
        br.data = body;
        br.position = response.getBodyIndex();

        // The bottom button text and state come before the items in the body.
        this.message.bottomBtnText = br.readString("UTF-8");
        this.message.bottomBtnState = br.readByte();
        // A fresh array replaces the previous items on each frame.
        this.message.items = new SmartMessage.SmartItem[itemcount];

        for (int i = 0; i < itemcount; i++) {
            // A read failure is printed, and the loop goes on to the next item. The failing slot
            // keeps a partly filled item, and the reader stays where it stopped.
            try {
                this.message.items[i] = new SmartMessage.SmartItem();
                this.message.items[i].flag = br.readString("UTF-8");
                this.message.items[i].name = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));
                this.message.items[i].result = CommonUtils.deleteSpecifiedCharactersForJsonFast(br.readString("UTF-8"));
                this.message.items[i].status = br.readString("UTF-8");
                this.message.items[i].button = br.readString("UTF-8");
                this.message.items[i].btnState = br.readByte();

                // Unsigned 32-bit values are cast to int, so 4294967295 becomes -1.
                this.message.items[i].total = (int) br.readUInt32();
                this.message.items[i].current = (int) br.readUInt32();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String body_str = JSON.toJSONString(this.message);
        context.getDiagnosticMessage().setBody(body_str);
        context.getDiagnosticMessage().setCode(34);
        // The front end is notified before the unlock below.
        context.notifyMessageArrived();

        // 65529 is the unlock key used when no valid stored input is waiting.
        int key = 65529;
        if (pendingInput != null && pendingInput.isValid()) {
            key = pendingInput.getKey();
            // The stored input is consumed once its key has been taken.
            pendingInput.consume();
        }
        // The two zeros are the range arguments, which this handler does not use.
        context.unlockByCds(key, 0, 0);
    }

    /**
     * Doesn't need to do anything
     */
    @Override
    public final void onStop(int code) {

    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient sender, PacketFrame response, DummyDAVMNotification message) {
        onDavmMessage(null, response, null);
    }

    @Override
    public final boolean onUserInput(UserInput response) {
        // Negative keys are consumed at once and never stored, so they never change the next
        // unlock key.
        if (response.getKey() < 0) {
            response.consume();
        } else {
            /* Keep non-negative input for the next message */
            pendingInput = response;
        }
        // Every input is reported as handled, including consumed negative keys.
        return true;
    }
}
