/*
 * Routes requests for several backend services through one encrypted CallService operation. Each
 * public method fills Invoke and ServiceName, and for the uploads also ContentType, on the
 * caller's CallServiceParameter, then hands it to callService, which calls requestEncrypted with a
 * TypeReference for the nested result. The outer StateResult is the CallService reply and its data
 * is the target service's own StateResult.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.parameter.CallServiceParameter;
import com.draronex.dcloud.result.BPICConfig;
import com.draronex.dcloud.result.DTCMaintenanceData;
import com.draronex.dcloud.result.IDMBindConfig;
import com.draronex.dcloud.result.StateResult;

import java.util.List;

public final class CallSvc extends XmlCloudService {

    /**
     * The path given to the base class is the same service path that getBaseUrl ends with.
     */
    public CallSvc() {
        super("/ps90svc/AuthService.asmx");
    }

    @Override
    public final String getBaseUrl() {
        return "https://test.apigw.example:8569/ps90svc/AuthService.asmx";
    }

    /**
     * The fields are written into the caller's object, so a parameter reused later keeps them;
     * ContentType in particular is set only by the two upload methods and is not reset by the
     * others.
     */
    public final StateResult<StateResult<Boolean>> uploadDiagnosisData(CallServiceParameter uploadResult) {
        uploadResult.ServiceName = "draronex.net.diagnosis_data";
        uploadResult.Invoke = "/busfuncDefine/upload";
        uploadResult.ContentType = "application/json";
        return this.callService(uploadResult, new TypeReference<StateResult<StateResult<Boolean>>>() {
        });
    }

    /**
     * The TypeReference must describe the full outer type, e.g. StateResult<StateResult<Boolean>>
     * for a Boolean service reply, because it is passed straight to requestEncrypted.
     */
    public final <TResult> StateResult<TResult> callService(Object aValue, TypeReference<StateResult<TResult>> aTypeRef) {
        return this.requestEncrypted("CallService", aValue, aTypeRef);
    }

    public final StateResult<StateResult<List<IDMBindConfig>>> getIdmBindConfigs(CallServiceParameter postMultipartFileParameters) {
        postMultipartFileParameters.Invoke = "/diagsourcebind/idm";
        postMultipartFileParameters.ServiceName = "draronex.net.wx_diesel";
        return this.callService(postMultipartFileParameters, new TypeReference<StateResult<StateResult<List<IDMBindConfig>>>>() {
        });
    }

    public final StateResult<StateResult<DTCMaintenanceData>> getDtcMaintenanceData(CallServiceParameter xMLParameters) {
        xMLParameters.Invoke = "/malCode/getMalCodeShowResource";
        xMLParameters.ServiceName = "draronex-pubquery";
        return this.callService(xMLParameters, new TypeReference<StateResult<StateResult<DTCMaintenanceData>>>() {
        });
    }

    public final StateResult<StateResult<List<BPICConfig>>> getBpicConfigs(
            CallServiceParameter bPICDownloader) {
        bPICDownloader.Invoke = "/commonDiagsourcebind/diagsource";
        bPICDownloader.ServiceName = "draronex.net.wx_diesel";
        return this.callService(bPICDownloader, new TypeReference<StateResult<StateResult<List<BPICConfig>>>>() {
        });
    }

    public final StateResult<StateResult<Boolean>> uploadAppLog(CallServiceParameter uploader) {
        uploader.ServiceName = "draronex.net.diagnosis_data";
        uploader.Invoke = "/applog/upload";
        uploader.ContentType = "application/json";
        return this.callService(uploader, new TypeReference<StateResult<StateResult<Boolean>>>() {
        });
    }

    /**
     * Same routing as the config lookups, with no ContentType set here.
     */
    public final StateResult<StateResult<Object>> addAutovinLog(CallServiceParameter operatingResult) {
        operatingResult.Invoke = "/autovin_log/add";
        operatingResult.ServiceName = "draronex.net.autovin";
        return this.callService(operatingResult,
                new TypeReference<StateResult<StateResult<Object>>>() {
        });
    }

}
