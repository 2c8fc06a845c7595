package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.message.UserInput;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;

/**
 * First frame of a package run (frame type 0). The session's start time and the report's
 * workshop data are set, the UI gets code 0 (the plugin keeps the screen on and starts reading
 * the battery voltage) with the title and the vehicle name, and the frame goes back to the
 * package so it carries on.
 */
public final class StartProcessor extends BaseProcessor {

    public StartProcessor(DiagnosisContext context) {
        super(context, 0, true);
    }

    @Override
    public final void onStart(int lastProcessor) {
    }

    @Override
    public final void onStop(int nextProcessor) {
    }

    @Override
    public final void onDavmMessage(DAVMServiceClient client, PacketFrame frame, DAVMNotification notification) {
        context.startTime = System.currentTimeMillis();
        context.updateRepairShopInfo();
        JSONObject body = new JSONObject();
        body.put("title", frame.getHeader().getTitle());
        body.put("vehicleName", context.getVehicleName());
        sendBodyAndCode(body.toJSONString(), 0);
        sendMessage(frame);
    }

    @Override
    public final void onDummyMessage(DavmDummyServiceClient client, PacketFrame frame, DummyDAVMNotification notification) {
        onDavmMessage(null, frame, null);
    }

    /**
     * The start frame is answered at once, so there is nothing for the user to answer.
     */
    @Override
    public final boolean onUserInput(UserInput input) {
        return false;
    }
}
