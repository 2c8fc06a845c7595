package com.draronex.appcore.zoo;

import com.draronex.dcloud.parameter.EmulateParameter;
import com.draronex.dcloud.parameter.GetEmulateStateParameter;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.dcloud.service.ZooSvc;
import com.draronex.diagnostic.framework.ByteUtils;

/**
 * Frame types 2 and 3: an algorithm the cloud runs for the vehicle.
 * Type 2 body: algorithm number (0-terminated), queue flag (1 byte), parameter (2-byte length and
 * bytes). Type 3 body: request id, algorithm number (each 0-terminated), asks the state of it.
 */
public final class EmulateHandler extends ZooProcessor {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        final ZooSvc zooSvc = CloudServices.getInstance().getZooSvc();
        if (message.zooType == 2) {
            final EmulateParameter parameter = withSession(new EmulateParameter());
            parameter.AlgNo = reader.readUtf8String();
            parameter.EnableQueue = reader.readByte() == 1;
            parameter.AlgParam = reader.readBytes();
            executor.submit(() -> sendResult(zooSvc.emulate(parameter)));
        } else {
            final GetEmulateStateParameter parameter = withSession(new GetEmulateStateParameter());
            parameter.ReqId = reader.readUtf8String();
            parameter.AlgNo = reader.readUtf8String();
            executor.submit(() -> sendResult(zooSvc.getEmulateState(parameter)));
        }
    }
}
