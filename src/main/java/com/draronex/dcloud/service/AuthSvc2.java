/*
 * Exposes account, device-binding, card-activation, captcha and message operations as typed calls
 * on the AuthSvc transport. Each method passes a fixed operation name, the caller's parameter
 * object and an anonymous fastjson TypeReference to either request with TimeoutLevel.DEFAULT or
 * requestEncrypted, so the reply is parsed into the matching StateResult type. Most results then
 * go through toOperatingResult, but memberRegister and sendCheckCodeV1 return the StateResult
 * itself. The class keeps no state of its own, so the methods do not depend on one another's call
 * order.
 */
package com.draronex.dcloud.service;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqLoginParameter;
import com.draronex.dcloud.parameter.ReqMemberCallServiceParameter;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.ResCaptchaInfoResult;
import com.draronex.dcloud.result.ResDeviceResult;
import com.draronex.dcloud.result.ResPreActivateCardResult;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.draronex.dcloud.result.ResQueryDeviceSubsResult;
import com.draronex.dcloud.result.ResRefreshUserTokenResult;
import com.draronex.dcloud.result.ResRegisterActivateResult;
import com.draronex.dcloud.result.ResUserRegisterResult;
import com.draronex.dcloud.result.ResUserResult;
import com.draronex.dcloud.result.StateResult;

import app.download3.TimeoutLevel;

/**
 * Final, so the set of operations is fixed here; transport, encryption and result conversion are
 * inherited through AuthSvc.
 */
public final class AuthSvc2 extends AuthSvc {

    /**
     * The anonymous TypeReference subclass is what keeps StateResult<ResPreActivateCardResult>
     * visible to fastjson at runtime, since a plain type argument would be lost to erasure; every
     * method in this class follows the same pattern.
     */
    public final OperatingResult<ResPreActivateCardResult> activateCard(Object parameter) {
        return toOperatingResult(this.request("ActivateCard", parameter, new TypeReference<StateResult<ResPreActivateCardResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<Object> createIdToken(Object parameters) {
        return toOperatingResult(this.request("CreateIdToken", parameters, new TypeReference<StateResult<Object>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<BooleanResult> deleteSelfAccount(Object objectParameter) {
        return toOperatingResult(this.request("DeleteSelfAccount", objectParameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    /**
     * Captcha calls use requestEncrypted, which takes no TimeoutLevel argument, unlike the request
     * calls that pass DEFAULT explicitly.
     */
    public final OperatingResult<ResCaptchaInfoResult> getCaptchaInfo(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("GetCaptchaInfo", objectParameter, new TypeReference<StateResult<ResCaptchaInfoResult>>() {
        }));
    }

    public final OperatingResult<Object> getEnableCaptcha(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("GetEnableCaptcha", objectParameter, new TypeReference<StateResult<Object>>() {
        }));
    }

    /**
     * The method and operation names differ: registerActivate sends MemberBindDevice, so searching
     * for the operation string will not find this method by its name.
     */
    public final OperatingResult<ResRegisterActivateResult> registerActivate(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("MemberBindDevice", objectParameter, new TypeReference<StateResult<ResRegisterActivateResult>>() {
        }));
    }

    /**
     * The result is doubly wrapped: the outer StateResult is the MemberCallService reply and its
     * data is a further StateResult<TResult> from the called service, so callers must check both
     * levels before reading the data.
     */
    public final <TResult> OperatingResult<StateResult<TResult>> callMemberService(ReqMemberCallServiceParameter memberCallService) {
        return toOperatingResult(this.requestEncrypted("MemberCallService", memberCallService, new TypeReference<StateResult<StateResult<TResult>>>() {
        }));
    }

    public final OperatingResult<ResUserResult> memberLogin(ReqLoginParameter reqLoginParameter) {
        return toOperatingResult(this.requestEncrypted("MemberLogin", reqLoginParameter, new TypeReference<StateResult<ResUserResult>>() {
        }));
    }

    public final OperatingResult<BooleanResult> memberLogout(Object objectParameter) {
        return toOperatingResult(this.request("MemberLogout", objectParameter, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<BooleanResult> memberModifyAvatarUrl(Object avatarPath) {
        return toOperatingResult(this.request("MemberModifyAvatarUrl", avatarPath, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<BooleanResult> memberModifyNickName(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("MemberModifyNickName", objectParameter, new TypeReference<StateResult<BooleanResult>>() {
        }));
    }

    /**
     * Reuses ResPreActivateCardResult as the reply type, the same type returned by activateCard
     * and preActivateCard.
     */
    public final OperatingResult<ResPreActivateCardResult> memberQueryDeviceSubDetail(Object prefix) {
        return toOperatingResult(this.requestEncrypted("MemberQueryDeviceSubDetail", prefix, new TypeReference<StateResult<ResPreActivateCardResult>>() {
        }));
    }

    public final OperatingResult<ResQueryDeviceSubsResult> memberQueryDeviceSubs(Object objectParameter) {
        return toOperatingResult(this.request("MemberQueryDeviceSubs", objectParameter, new TypeReference<StateResult<ResQueryDeviceSubsResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    /**
     * Unlike its neighbours this skips toOperatingResult and returns the raw StateResult, so
     * callers read its code and data directly.
     */
    public final StateResult<ResUserRegisterResult> memberRegister(Object objectParameter) {
        return this.requestEncrypted("MemberRegister", objectParameter, new TypeReference<StateResult<ResUserRegisterResult>>() {
        });
    }

    public final OperatingResult<BooleanResult> memberResetPassword(Object body) {
        return toOperatingResult(this.requestEncrypted("MemberResetPassword", body, new TypeReference<StateResult<BooleanResult>>() {
        }));
    }

    public final OperatingResult<BooleanResult> memberSendCheckCode(Object message) {
        return toOperatingResult(this.request("MemberSendCheckCode", message, new TypeReference<StateResult<BooleanResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    /**
     * Sent as MemberUnbindDevice over the encrypted path, whereas queryUserBindDevice uses the
     * plain path.
     */
    public final OperatingResult<BooleanResult> unbindDevice(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("MemberUnbindDevice", objectParameter, new TypeReference<StateResult<BooleanResult>>() {
        }));
    }

    public final OperatingResult<ResPreActivateCardResult> preActivateCard(Object parameter) {
        return toOperatingResult(this.request("PreActivateCard", parameter, new TypeReference<StateResult<ResPreActivateCardResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<ResDeviceResult> queryUserBindDevice(Object modelName) {
        return toOperatingResult(this.request("QueryUserBindDevice", modelName, new TypeReference<StateResult<ResDeviceResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    public final OperatingResult<ResRefreshUserTokenResult> refreshUserToken(Object credential) {
        return toOperatingResult(this.request("RefreshUserToken", credential, new TypeReference<StateResult<ResRefreshUserTokenResult>>() {
        }, TimeoutLevel.DEFAULT));
    }

    /**
     * The operation name comes from the caller, so any action string can be sent over the
     * encrypted path here; the reply data stays untyped as Object.
     */
    public final OperatingResult<Object> sendPushMessageAction(Object reason, String action) {
        return toOperatingResult(this.requestEncrypted(action, reason, new TypeReference<StateResult<Object>>() {
        }));
    }

    /**
     * Uses the GetMessage operation over the encrypted path.
     */
    public final OperatingResult<ResPushMessageResult> requestPushMessage(Object objectParameter) {
        return toOperatingResult(this.requestEncrypted("GetMessage", objectParameter, new TypeReference<StateResult<ResPushMessageResult>>() {
        }));
    }

    /**
     * Compared with memberSendCheckCode, which sends MemberSendCheckCode on the plain path and
     * wraps its result, this sends SendCheckCodeV1 encrypted and returns the raw StateResult.
     */
    public final StateResult<BooleanResult> sendCheckCodeV1(Object actualParams) {
        return this.requestEncrypted("SendCheckCodeV1", actualParams, new TypeReference<StateResult<BooleanResult>>() {
        });
    }
}
