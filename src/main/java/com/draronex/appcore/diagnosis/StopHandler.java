/*
 * Handles a stop frame, passing touch on to the base processor. In mode 0 it does nothing. In any
 * other mode it sends an empty DAVM message and posts code 3 with an empty body to the UI. User
 * input is never handled.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

public final class StopHandler extends BaseProcessor {

    /**
     * 0 makes incoming frames a no-op; any other value triggers the stop reply.
     */
    public final int mode;

    public StopHandler(DiagnosisContext context, int touch, int mode) {
        super(context, touch, true);
        this.mode = mode;
    }

    @Override
    public void onStart(int key) {
    }

    @Override
    public void onStop(int key) {
    }

    @Override
    public void onDavmMessage(DAVMServiceClient davmClient, PacketFrame requestFrame, DAVMNotification notification) {
        switch (mode) {
            case 0:
                return;
            default:
                break;
        }
        androidx.activity.b_2.y(context.davmParameter);
        context.davmParameter.setMessageContent(null);
        context.sendMessage();
        context.getDiagnosticMessage().setBody("");
        context.getDiagnosticMessage().setCode(3);
        context.notifyMessageArrived();
    }

    @Override
    public void onDummyMessage(DavmDummyServiceClient davmClient, PacketFrame requestFrame, DummyDAVMNotification notification) {
        // Both branches forward to onDavmMessage, where mode decides the effect.
        switch (mode) {
            case 0:
                onDavmMessage(null, requestFrame, null);
                break;
            default:
                onDavmMessage(null, requestFrame, null);
                break;
        }
    }

    @Override
    public boolean onUserInput(UserInput input) {
        return false;
    }
}
