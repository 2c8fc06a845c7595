/*
 * Exposes remote trade, emulation and PIN operations of an XML web service as typed methods. Every
 * method forwards to the inherited postXml with the operation name, a parameter object and a
 * TypeReference, and gets back a StateResult whose data holds the named result class. The class
 * adds no fields of its own; the host and service path come from the overridden getBaseUrl and the
 * constructor argument.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.parameter.AdvanceQueueAlgParameter;
import com.draronex.dcloud.parameter.EmulateParameter;
import com.draronex.dcloud.parameter.GetEmulateStateParameter;
import com.draronex.dcloud.parameter.GetVPINParameter;
import com.draronex.dcloud.parameter.PayServiceParameter;
import com.draronex.dcloud.parameter.StringParameter;
import com.draronex.dcloud.result.AdvanceQueueAlgResult;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.EmulateResult;
import com.draronex.dcloud.result.GetEmulateStateResult;
import com.draronex.dcloud.result.GetVPINResult;
import com.draronex.dcloud.result.PayServiceResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.StringResult;

public final class ZooSvc extends XmlCloudService {
    @Override
    public String getBaseUrl() {
        // Unlike the constructor path, this base uses plain HTTP on port 7003 and has no ps90svc
        // segment before AuthService.asmx.
        return "http://203.0.113.10:7003/AuthService.asmx/";
    }

    public ZooSvc() {
        super("/ps90svc/AuthService.asmx");
    }

    /**
     * BeginTrade's data is a StringResult, while EndTrade below returns a BooleanResult; both take
     * nested types of PayServiceParameter.
     */
    public StateResult<StringResult> beginTrade(PayServiceParameter.BeginTradeParameter parameter) {
        return this.postXml("BeginTrade", parameter, new TypeReference<StateResult<StringResult>>() {
        });
    }

    public StateResult<EmulateResult> emulate(EmulateParameter parameter) {
        return this.postXml("Emulate", parameter, new TypeReference<StateResult<EmulateResult>>() {
        });
    }

    public StateResult<BooleanResult> endTrade(PayServiceParameter.EndTradeParameter parameter) {
        return this.postXml("EndTrade", parameter, new TypeReference<StateResult<BooleanResult>>() {
        });
    }

    public StateResult<GetEmulateStateResult> getEmulateState(GetEmulateStateParameter parameter) {
        return this.postXml("GetEmulateState", parameter, new TypeReference<StateResult<GetEmulateStateResult>>() {
        });
    }

    public StateResult<PayServiceResult.GetPinQrcodeResult> getPinQrcode(PayServiceParameter.GetPinQrcodeParameter parameter) {
        return this.postXml("GetPinQrcode", parameter, new TypeReference<StateResult<PayServiceResult.GetPinQrcodeResult>>() {
        });
    }

    /**
     * Takes a plain StringParameter rather than a dedicated PayServiceParameter type, so the
     * caller fills its String field.
     */
    public StateResult<PayServiceResult.GetTradeStateByQrcodeResult> getTradeStateByQrcode(StringParameter parameter) {
        return this.postXml("GetTradeStateByQrcode", parameter, new TypeReference<StateResult<PayServiceResult.GetTradeStateByQrcodeResult>>() {
        });
    }

    public StateResult<GetVPINResult> getVPIN(GetVPINParameter parameter) {
        return this.postXml("GetVPIN", parameter, new TypeReference<StateResult<GetVPINResult>>() {
        });
    }

    /**
     * getVWPin sends a VWPinParameter, whereas getVWPinOrder and getVWPinState share
     * VWPinStateParameter and differ only in operation name and result class.
     */
    public StateResult<StringResult> getVWPin(AdvanceQueueAlgParameter.VWPinParameter parameter) {
        return this.postXml("GetVWPin", parameter, new TypeReference<StateResult<StringResult>>() {
        });
    }

    public StateResult<AdvanceQueueAlgResult.VWPinOrderResult> getVWPinOrder(AdvanceQueueAlgParameter.VWPinStateParameter parameter) {
        return this.postXml("GetVWPinOrder", parameter, new TypeReference<StateResult<AdvanceQueueAlgResult.VWPinOrderResult>>() {
        });
    }

    public StateResult<AdvanceQueueAlgResult.VWPinStateResult> getVWPinState(AdvanceQueueAlgParameter.VWPinStateParameter parameter) {
        return this.postXml("GetVWPinState", parameter, new TypeReference<StateResult<AdvanceQueueAlgResult.VWPinStateResult>>() {
        });
    }

    /**
     * Result and parameter types are nested classes of PayServiceResult and PayServiceParameter,
     * as in the other trade and PIN-code calls.
     */
    public StateResult<PayServiceResult.QueryPinPriceResult> queryPinPrice(PayServiceParameter.QueryPinPriceParameter parameter) {
        return this.postXml("QueryPinPrice", parameter, new TypeReference<StateResult<PayServiceResult.QueryPinPriceResult>>() {
        });
    }
}
