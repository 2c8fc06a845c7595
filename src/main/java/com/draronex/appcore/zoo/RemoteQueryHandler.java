package com.draronex.appcore.zoo;

import com.draronex.dcloud.parameter.AdvanceQueueAlgParameter;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.ZooSvc;
import com.draronex.diagnostic.framework.ByteUtils;

/**
 * Frame type 5: the remote PIN query queue of the cloud.
 * Subtype 0 asks a PIN (subsystem, pay id, data); subtype 1 asks the state and subtype 2 the
 * place in the queue of a request (subsystem, request id). Strings are 0-terminated.
 */
public final class RemoteQueryHandler extends ZooProcessor {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        final ZooSvc zooSvc = CloudServices.getInstance().getZooSvc();
        if (type == 0) {
            final AdvanceQueueAlgParameter.VWPinParameter parameter = withSession(new AdvanceQueueAlgParameter.VWPinParameter());
            parameter.SubSys = reader.readUtf8String();
            parameter.PayId = reader.readUtf8String();
            parameter.Data = reader.readUtf8String();
            executor.submit(() -> sendResult(zooSvc.getVWPin(parameter)));
        } else if (type == 1 || type == 2) {
            final AdvanceQueueAlgParameter.VWPinStateParameter parameter = withSession(new AdvanceQueueAlgParameter.VWPinStateParameter());
            parameter.SubSys = reader.readUtf8String();
            parameter.RequestID = reader.readUtf8String();
            if (type == 1) {
                executor.submit(() -> sendResult(zooSvc.getVWPinState(parameter)));
            } else {
                executor.submit(() -> sendResult(zooSvc.getVWPinOrder(parameter)));
            }
        } else {
            sendResponse(65532, 0xFFFE, "");
        }
    }
}
