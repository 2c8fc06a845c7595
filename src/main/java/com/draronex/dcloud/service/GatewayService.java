package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.result.StateResult;

/**
 * Gateway client for the back-end services reached outside CN. Unlike CallSvc, the caller names
 * the gateway action; the parameter carries ServiceName, Invoke and Content as for CallService.
 */
public final class GatewayService extends XmlCloudService {

    public GatewayService() {
        super("/ps90svc/AuthService.asmx");
    }

    @Override
    public final String getBaseUrl() {
        return "https://test.apigw.example:8569/ps90svc/AuthService.asmx";
    }

    /**
     * The outer StateResult reports the gateway call, the inner one the target service.
     */
    public final <TResult> StateResult<TResult> callService(String action, Object parameter, TypeReference<StateResult<TResult>> typeReference) {
        return this.requestEncrypted(action, parameter, typeReference);
    }
}
