package com.draronex.dcloud.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.parameter.ExpertLoginParameter;
import com.draronex.dcloud.parameter.SerialNoParameter;
import com.draronex.dcloud.result.ResDownloadInfo;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.TDS900RepairList;
import com.draronex.dcloud.result.TDS900RepairSubList;

import java.util.HashMap;
import java.util.List;

/**
 * Client for the AuthService operations outside the account API: expert and advanced logins,
 * repair data lists, resource downloads and the model query of the zoo handler. Operations taking
 * raw strings send them as a JSON object through requestXml, typed parameters go through postXml.
 */
public final class MiscSvc extends XmlCloudService {
    @Override
    public String getBaseUrl() {
        return "https://test.apigw.example:8569/ps90svc/AuthService.asmx";
    }

    public MiscSvc() {
        super("/ps90svc/AuthService.asmx");
    }

    public StateResult<Object> advancedLogin(String account, String password, String serialNo) {
        var parameters = new HashMap<String, String>();
        parameters.put("Account", account);
        parameters.put("Password", password);
        parameters.put("SerialNo", serialNo);
        return this.requestXml("AdvancedLogin", JSON.toJSONString(parameters), new TypeReference<StateResult<Object>>() {
        });
    }

    /**
     * data is "true" for an expert account, and msg then carries the expert type.
     */
    public StateResult<String> getExpertLoginType(ExpertLoginParameter parameter) {
        return this.postXml("GetExpertLoginType", parameter, new TypeReference<StateResult<String>>() {
        });
    }

    public StateResult<List<TDS900RepairList>> getRepairList() {
        return this.postXml("GetRepairList", new SerialNoParameter(), new TypeReference<StateResult<List<TDS900RepairList>>>() {
        });
    }

    public StateResult<TDS900RepairSubList> getRepairChildTable(String language, String brandId, String modelId) {
        var parameters = new HashMap<String, String>();
        parameters.put("lang", language);
        parameters.put("brandid", brandId);
        parameters.put("modelid", modelId);
        return this.requestXml("GetRepairChildTable", JSON.toJSONString(parameters), new TypeReference<StateResult<TDS900RepairSubList>>() {
        });
    }

    public StateResult<List<ResDownloadInfo>> getResDownloadInfo(String model) {
        var parameters = new HashMap<String, String>();
        parameters.put("model", model);
        return this.requestXml("GetResDownloadInfo", JSON.toJSONString(parameters), new TypeReference<StateResult<List<ResDownloadInfo>>>() {
        });
    }

    /**
     * The body is the diagnostic package's JSON text, sent as it is; data comes back as text.
     */
    public StateResult<String> queryModelInfo(String body) {
        return this.requestXml("QueryModelInfo", body, new TypeReference<StateResult<String>>() {
        });
    }
}
