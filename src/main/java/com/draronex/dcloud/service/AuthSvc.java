package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.XmlCloudService;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ActivateAdasParameter;
import com.draronex.dcloud.parameter.ActivateOEMAccountParameter;
import com.draronex.dcloud.parameter.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.parameter.AgreementPolicyAcceptParameter;
import com.draronex.dcloud.parameter.AgreementPolicyGetParameter;
import com.draronex.dcloud.parameter.BindNewAccountParameter;
import com.draronex.dcloud.parameter.CheckAppVersionParameter;
import com.draronex.dcloud.parameter.CodeCheckingParameter;
import com.draronex.dcloud.parameter.EditUserInfoParameter;
import com.draronex.dcloud.parameter.EmailCheckParameter;
import com.draronex.dcloud.parameter.FeedBackParameter;
import com.draronex.dcloud.parameter.GetAdasStatusParameter;
import com.draronex.dcloud.parameter.GetAuthFileParameter;
import com.draronex.dcloud.parameter.GetEVVciTypeParameter;
import com.draronex.dcloud.parameter.LoginParameter;
import com.draronex.dcloud.parameter.PhoneCheckCodeParameter;
import com.draronex.dcloud.parameter.RegisterParameter;
import com.draronex.dcloud.parameter.ReportVINParameter;
import com.draronex.dcloud.parameter.RestPasswordParameter;
import com.draronex.dcloud.parameter.SendCheckCodeParameter;
import com.draronex.dcloud.parameter.SerialNoParameter;
import com.draronex.dcloud.parameter.SessionParameter;
import com.draronex.dcloud.parameter.TranslateParameter;
import com.draronex.dcloud.parameter.ValidateContactWayParameter;
import com.draronex.dcloud.result.AccountRegisterResult;
import com.draronex.dcloud.result.ActivateAdasResult;
import com.draronex.dcloud.result.ActivateSubscriptionServiceResult;
import com.draronex.dcloud.result.AgreementPolicyGetResult;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.CheckAppVersionResult;
import com.draronex.dcloud.result.ClientConfig;
import com.draronex.dcloud.result.ComponentConfigResult;
import com.draronex.dcloud.result.EmailCheckResult;
import com.draronex.dcloud.result.GetAdasStatusResult;
import com.draronex.dcloud.result.GetEVVciTypeResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.OSSBaseModel;
import com.draronex.dcloud.result.PhoneCheckCodeResult;
import com.draronex.dcloud.result.SendCheckCodeResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.result.StringResult;
import com.draronex.dcloud.result.TranslateResult;
import com.draronex.dcloud.result.X2ConfigInfoResult;

import app.download3.TimeoutLevel;

/**
 * Account, device and configuration calls of the AuthService. Each method names one remote
 * action. Every call rides the encrypted session of XmlCloudService; as in AuthSvc2, account
 * secrets (login, register, passwords, check codes) are sent with requestEncrypted, the others
 * with request and TimeoutLevel.DEFAULT. Calls without a parameter of their own send the device's
 * SerialNo and Hwid.
 */
public class AuthSvc extends XmlCloudService {

    public AuthSvc() {
        super("/ps90svc/AuthService.asmx");
    }

    @Override
    public String getBaseUrl() {
        return "https://test.apigw.example:8569/ps90svc/AuthService.asmx";
    }

    public final OperatingResult<LoginResult> login(LoginParameter parameter) {
        return toOperatingResult(this.requestEncrypted("Login", parameter, new TypeReference<StateResult<LoginResult>>() {
        }));
    }

    public final OperatingResult<AccountRegisterResult> register(RegisterParameter parameter) {
        return toOperatingResult(this.requestEncrypted("Register", parameter, new TypeReference<StateResult<AccountRegisterResult>>() {
        }));
    }

    public final OperatingResult<AccountRegisterResult> registerWithActivation(RegisterParameter parameter) {
        return toOperatingResult(this.requestEncrypted("RegisterWithActivation", parameter, new TypeReference<StateResult<AccountRegisterResult>>() {
        }));
    }

    public final OperatingResult<SendCheckCodeResult> sendCheckCode(SendCheckCodeParameter parameter) {
        return toOperatingResult(this.requestEncrypted("SendCheckCode", parameter, new TypeReference<StateResult<SendCheckCodeResult>>() {
        }));
    }

    public final StateResult<BooleanResult> codeChecking(CodeCheckingParameter parameter) {
        return this.requestEncrypted("CodeChecking", parameter, new TypeReference<StateResult<BooleanResult>>() {
        });
    }

    public final OperatingResult<BooleanResult> assertCheckCode(Object parameter) {
        return toOperatingResult(this.requestEncrypted("AssertCheckCode", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }));
    }

    public final StateResult<BooleanResult> restPassword(RestPasswordParameter parameter) {
        return this.requestEncrypted("RestPassword", parameter, new TypeReference<StateResult<BooleanResult>>() {
        });
    }

    public final StateResult<BooleanResult> bindNewAccount(BindNewAccountParameter parameter) {
        return this.requestEncrypted("BindNewAccount", parameter, new TypeReference<StateResult<BooleanResult>>() {
        });
    }

    public final StateResult<EmailCheckResult> sendEmailCheckCode(EmailCheckParameter parameter) {
        return this.requestEncrypted("SendEmailCheckCode", parameter, new TypeReference<StateResult<EmailCheckResult>>() {
        });
    }

    public final StateResult<PhoneCheckCodeResult> sendPhoneCheckCode(PhoneCheckCodeParameter parameter) {
        return this.requestEncrypted("SendPhoneCheckCode", parameter, new TypeReference<StateResult<PhoneCheckCodeResult>>() {
        });
    }

    public final StateResult<BooleanResult> validateContactWay(ValidateContactWayParameter parameter) {
        return this.requestEncrypted("ValidateContactWay", parameter, new TypeReference<StateResult<BooleanResult>>() {
        });
    }

    public final StateResult<BooleanResult> editUserInfo(EditUserInfoParameter parameter) {
        return this.request("EditUserInfo", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<AgreementPolicyGetResult> getAgreementPolicy(AgreementPolicyGetParameter parameter) {
        return this.request("GetAgreementPolicy", parameter, new TypeReference<StateResult<AgreementPolicyGetResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<BooleanResult> acceptAgreementPolicy(AgreementPolicyAcceptParameter parameter) {
        return this.request("AcceptAgreementPolicy", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<CheckAppVersionResult> checkAppVersion(CheckAppVersionParameter parameter) {
        return this.request("CheckAppVersion", parameter, new TypeReference<StateResult<CheckAppVersionResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<ClientConfig> getClientConfig() {
        return this.request("GetClientConfig", new SerialNoParameter(), new TypeReference<StateResult<ClientConfig>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<ComponentConfigResult> getComponentConfigs() {
        return this.request("GetComponentConfigs", new SerialNoParameter(), new TypeReference<StateResult<ComponentConfigResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<X2ConfigInfoResult> getX2ConfigInfo() {
        return this.request("GetX2ConfigInfo", new SerialNoParameter(), new TypeReference<StateResult<X2ConfigInfoResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final OperatingResult<GetAdasStatusResult> getAdasStatus(GetAdasStatusParameter parameter) {
        return toOperatingResult(this.request("GetAdasStatus", parameter, new TypeReference<StateResult<GetAdasStatusResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<ActivateAdasResult> activateAdas(ActivateAdasParameter parameter) {
        return toOperatingResult(this.request("ActivateAdas", parameter, new TypeReference<StateResult<ActivateAdasResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final StateResult<BooleanResult> activateOEMAccount(ActivateOEMAccountParameter parameter) {
        return this.request("ActivateOEMAccount", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<ActivateSubscriptionServiceResult> activateSubscriptionService(ActivateSubscriptionServiceParameter parameter) {
        return this.request("ActivateSubscriptionService", parameter, new TypeReference<StateResult<ActivateSubscriptionServiceResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<BooleanResult> submitFeedback(FeedBackParameter parameter) {
        return this.request("SubmitFeedback", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<StringResult> getMaintainDocDetail(SessionParameter parameter) {
        return this.request("GetMaintainDocDetail", parameter, new TypeReference<StateResult<StringResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<OSSBaseModel> getAuthFile(GetAuthFileParameter parameter) {
        return this.request("GetAuthFile", parameter, new TypeReference<StateResult<OSSBaseModel>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<GetEVVciTypeResult> getEVVciType(GetEVVciTypeParameter parameter) {
        return this.request("GetEVVciType", parameter, new TypeReference<StateResult<GetEVVciTypeResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<BooleanResult> reportVIN(ReportVINParameter parameter) {
        return this.request("ReportVIN", parameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    /**
     * The report is the caller's JSON text, sent as it is.
     */
    public final StateResult<BooleanResult> reportVersionInfo(String reportInfo) {
        return this.request("ReportVersionInfo", reportInfo, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT);
    }

    public final StateResult<TranslateResult> translate(TranslateParameter parameter) {
        return this.request("Translate", parameter, new TypeReference<StateResult<TranslateResult>>() {
        }, TimeoutLevel.DEFAULT);
    }
}
