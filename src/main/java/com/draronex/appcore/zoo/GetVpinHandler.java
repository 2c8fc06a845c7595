package com.draronex.appcore.zoo;

import com.draronex.dcloud.parameter.GetVPINParameter;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ByteUtils;

/**
 * Frame type 1: the VPIN of a vehicle, asked of the cloud.
 * Body: VIN, check code, algorithm number, random code (each 0-terminated), then the seed
 * (2-byte length and bytes). The answer is the cloud's, sent back as it came.
 */
public final class GetVpinHandler extends ZooProcessor {

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        final GetVPINParameter parameter = withSession(new GetVPINParameter());
        parameter.VinCode = reader.readUtf8String();
        parameter.CheckCode = reader.readUtf8String();
        parameter.AlgNo = reader.readUtf8String();
        parameter.RandomCode = reader.readUtf8String();
        parameter.vSeed = reader.readBytes();
        parameter.SerialNo = sessionContext.getUserProfile().getSerialNo();
        executor.submit(() -> sendResult(CloudServices.getInstance().getZooSvc().getVPIN(parameter)));
    }
}
