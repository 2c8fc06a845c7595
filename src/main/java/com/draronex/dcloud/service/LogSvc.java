/*
 * Sends diagnostic events and logs to the log service: events are posted as an object body through
 * postBody, while logs go through request using the parameter's convertCompressParameters output
 * and the flag false.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.JsonCloudService;
import com.draronex.dcloud.parameter.ReportDiagnosticEventParameter;
import com.draronex.dcloud.parameter.ReportDiagnosticLogParameter;
import com.draronex.dcloud.result.StateResult;

public final class LogSvc extends JsonCloudService {

    public LogSvc() {
        super("/logsvc", 1);
    }

    @Override
    public final String getBaseUrl() {
        return "https://test.apigw.example:8569//logsvc";
    }

    public final StateResult<Boolean> reportEvent(ReportDiagnosticEventParameter eventParameter) {
        return this.postBody("event/upload", eventParameter, new TypeReference<StateResult<Boolean>>() {
        });
    }

    /**
     * convertCompressParameters runs on every report, so what is sent reflects the parameter's
     * state at call time.
     */
    public final StateResult<Boolean> reportDiagnosticLog(ReportDiagnosticLogParameter logParameter) {
        return this.request("log/upload", logParameter.convertCompressParameters(), new TypeReference<StateResult<Boolean>>() {
        }, false);
    }

}
