/*
 * Wraps the upgrade web service's operations as typed calls on XmlCloudService. Each method passes
 * a remote operation name, its argument and a fastjson TypeReference, and the base class's
 * requestXml or postXml performs the request and decodes the reply into a StateResult of that
 * generic type. requestXml calls take an argument the caller has already formatted as a string,
 * while postXml calls take a parameter object.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.parameter.GetEVCategoryParameter;
import com.draronex.dcloud.parameter.GetHelpManualParameter;
import com.draronex.dcloud.parameter.GetSelectedPackageVersionUpdateInfoResult;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;
import com.draronex.dcloud.parameter.StringParameter;
import com.draronex.dcloud.result.GetEVCategoryResult;
import com.draronex.dcloud.result.PartialUpdatePackageInfo;
import com.draronex.dcloud.result.ProductHelpManual;
import com.draronex.dcloud.result.StateResult;

import java.util.List;

public final class UpgradeSvc extends XmlCloudService {
    @Override
    public String getBaseUrl() {
        // Staging host followed by the same service path the constructor hands to the base class.
        return "https://staging.example:8569//ugdsvc/UpgradeService.asmx";
    }

    public UpgradeSvc() {
        super("/ugdsvc/UpgradeService.asmx");
    }

    public StateResult<GetSelectedPackageVersionUpdateInfoResult> getSelectedPackageVersionUpdateInfo(String parameters) {
        // The anonymous TypeReference subclass keeps the full generic type at runtime, which
        // erasure would otherwise lose, so fastjson can build the nested result.
        return this.requestXml("GetSelectedPackageVersionUpdateInfo", parameters, new TypeReference<StateResult<GetSelectedPackageVersionUpdateInfoResult>>() {
        });
    }

    public StateResult<String> getRemotePackages(String parameters) {
        // The operation name GetUpdateListExV2 differs from the method name, and data arrives as a
        // raw String for the caller to decode.
        return this.requestXml("GetUpdateListExV2", parameters, new TypeReference<StateResult<String>>() {
        });
    }

    public StateResult<GetEVCategoryResult> getEVCategory(GetEVCategoryParameter parameters) {
        return this.postXml("GetCategoryLabel", parameters, new TypeReference<StateResult<GetEVCategoryResult>>() {
        });
    }

    public StateResult<ProductHelpManual> getHelpManual(GetHelpManualParameter parameters) {
        return this.postXml("GetHelpManual", parameters, new TypeReference<StateResult<ProductHelpManual>>() {
        });
    }

    public StateResult<List<PartialUpdatePackageInfo>> getPartialUpdatePackages(String parameter) {
        return this.requestXml("GetPartialPackage", parameter, new TypeReference<StateResult<List<PartialUpdatePackageInfo>>>() {
        });
    }

    public StateResult<Object> reportDownloadLogs(ReportDownloadLogsParameter parameter) {
        // With Object as the data type, fastjson leaves the payload as generic JSON rather than
        // mapping it to a result class.
        return this.postXml("ReportDownloadRecords", parameter, new TypeReference<StateResult<Object>>() {
        });
    }

    public StateResult<Object> reportSwitchCDNAction(ReportSwitchCDNActionParameter parameter) {
        return this.postXml("ReportSwitchAction", parameter, new TypeReference<StateResult<Object>>() {
        });
    }

    public StateResult<Boolean> uploadUpgradeRecords(String parameter) {
        return this.requestXml("SavePackageUpgradeRecord", parameter, new TypeReference<StateResult<Boolean>>() {
        });
    }

    /**
     * data is the download URL of the virtual package (an app delivered like a diagnostic
     * package) with the given id.
     */
    public StateResult<String> getVirtualPackageUrl(String packageId) {
        // postXml takes a parameter object, so the bare id is wrapped in a StringParameter through
        // its field named String.
        StringParameter parameter = new StringParameter();
        parameter.String = packageId;
        return this.postXml("GetVirtualPackageUrl", parameter, new TypeReference<StateResult<String>>() {
        });
    }
}
