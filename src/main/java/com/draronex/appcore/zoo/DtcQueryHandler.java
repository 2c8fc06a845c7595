package com.draronex.appcore.zoo;

import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.result.DTCMaintenanceData;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ByteUtils;

import java.util.HashMap;

/**
 * Frame type 8: the maintenance data (lamp colour, pages) of a fault code, asked of the cloud.
 * Body: the query as the service takes it (0-terminated). One instance serves the session and
 * keeps the answers it got, so a code asked again is answered without the cloud.
 */
public final class DtcQueryHandler extends ZooProcessor {
    public final HashMap<String, StateResult<DTCMaintenanceData>> answers = new HashMap<>();

    @Override
    public final void handle(ByteUtils.ByteReader reader) {
        final String content = reader.readUtf8String();
        StateResult<DTCMaintenanceData> known;
        synchronized (answers) {
            known = answers.get(content);
        }
        if (known != null) {
            sendResult(known);
            return;
        }
        final CallServiceParameter parameter = withSession(new CallServiceParameter());
        parameter.Content = content;
        executor.submit(() -> {
            StateResult<StateResult<DTCMaintenanceData>> result = CloudServices.getInstance().getCallSvc().getDtcMaintenanceData(parameter);
            if (result == null || !result.isSuccess()) {
                sendResult(result);
                return;
            }
            if (result.data != null && result.data.isSuccess()) {
                synchronized (answers) {
                    answers.put(content, result.data);
                }
            }
            sendResult(result.data);
        });
    }
}
