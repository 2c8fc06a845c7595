/*
 * Runs one remote authorization exchange: autoAuth logs in with stored credentials, performs
 * either the ADInitiate or the ADRequest call with the ID token it got, then logs out with that
 * token. No token is kept between calls, so each autoAuth call does a full login and logout. Input
 * is a JSON object string and output is the string form of an FCABaseResult or its parsed
 * subclass, where code 1 marks missing input and code 2 a failed login or call.
 */
package com.draronex.dcloud.oem.fca;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.oem.fca.model.FCAADInitiateResult;
import com.draronex.dcloud.oem.fca.model.FCAADRequestResult;
import com.draronex.dcloud.oem.fca.model.FCABaseResult;
import com.draronex.dcloud.oem.fca.model.FCALoginResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;

import java.util.HashMap;

import app.download3.HttpDownloader;

import diag.log.DiagLog;

import prefs.PreferenceStore;

@Deprecated
public final class FCAAutoAuthSvc {
    /**
     * action picks the branch by exact, case-sensitive match; any other action still logs in and
     * out and returns the empty response it starts with.
     */
    public static final String autoAuth(String action, String param) {
        String initiate = "ADInitiate";
        String request = "ADRequest";
        // Credentials come from the AutoAuth preference store with empty defaults and are passed
        // to login unchanged, with no local emptiness check.
        String value = PreferenceStore.getInstance("AutoAuth").getString("Username", "");
        String password = PreferenceStore.getInstance("AutoAuth").getString("Password", "");
        String response = "";
        FCALoginResult result = login(value, password);
        // 每 次请求都是先登录然后再进行实质性的操作；完毕后登出
        DiagLog.debug("auto auth do process login: " + result);
        // Without an ID token the method returns code 2 at once; neither the action call nor the
        // logout is attempted.
        if (result == null || TextUtils.isEmpty(result.IdToken)) {
            return new FCABaseResult(2).toString();
        }

        if (action.equals(request)) {
            FCABaseResult req = null;
            JSONObject jsonObject = JSON.parseObject(param);
            String ad_sessionID = jsonObject.getString("sessionID");
            String ecuChallenge = jsonObject.getString("ecuChallenge");
            // A missing sessionID or ecuChallenge gives code 1 without calling the service, but
            // the logout further down still runs because login succeeded.
            if (TextUtils.isEmpty(ad_sessionID) || TextUtils.isEmpty(ecuChallenge)) {
                req = new FCABaseResult(1);
            } else {
                String idToken = result.IdToken;
                String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());

                HashMap<String, String> parms = new HashMap<>();
                parms.put("oemID", "FCA");
                parms.put("sessionID", ad_sessionID);
                parms.put("toolSerial", serialNo);
                parms.put("ecuChallenge", ecuChallenge);
                // Manufacturer and model identifiers are read from metadata through FcaMetaHelper,
                // with its shared keySuffix as the variant.
                parms.put("toolMfgUUID", FcaMetaHelper.getMetaBase64("AAMFG", FcaMetaHelper.keySuffix));
                parms.put("toolModelUUID", FcaMetaHelper.getMetaBase64("AAMOD", FcaMetaHelper.keySuffix));

                HttpDownloader downloader = HttpDownloader.build();
                downloader.addHeader("Authorization", idToken);
                // Each endpoint path is appended to the host that AppSettings.getThirdPartyHost
                // returns for the service base address passed to it.
                downloader.url = AppSettings.getThirdPartyHost("https://api.autoauth.com", "") + "/autoauth/ADrequest/";
                downloader.jsonBody = parms;
                downloader.preparePost(true);
                String s = downloader.executeForString();
                // An empty reply leaves req null, which the check below turns into code 2.
                if (!TextUtils.isEmpty(s)) {
                    FCAADRequestResult adRequest = JSON.parseObject(s, new TypeReference<FCAADRequestResult>() {});
                    if (adRequest != null) {
                        // Code 0 is set only when sgwChallengeResponse and sessionID are both
                        // non-empty; otherwise the parsed object keeps its own code. For example,
                        // a reply with a sessionID but no sgwChallengeResponse keeps its parsed
                        // code, and if that is -1 the caller gets code 2.
                        if (!TextUtils.isEmpty(adRequest.sgwChallengeResponse)) {
                            if (!TextUtils.isEmpty(adRequest.sessionID)) {
                                adRequest.code = 0;
                            }
                        }
                        req = adRequest;
                    }
                }
                DiagLog.debug("auto auth AD request result: " + req);
                // A null result and a code of -1 both collapse to code 2 before being turned into
                // text.
                if (req == null || req.code == -1) {
                    req = new FCABaseResult(2);
                }
            }
            response = req.toString();
        } else if (action.equals(initiate)) {
            FCABaseResult initResult = null;
            JSONObject jsonObject = JSON.parseObject(param);
            String policyType = jsonObject.getString("PolicyType");
            // An empty PolicyType becomes FCA, so only a missing vin, ecuSN or ecuPKIUUID leads to
            // code 1; keys match case-sensitively, with PolicyType capitalised and the rest in
            // lower camel case.
            if (TextUtils.isEmpty(policyType)) {
                policyType = "FCA";
            }
            String vin = jsonObject.getString("vin");
            String ecuSN = jsonObject.getString("ecuSN");
            String ecuPKIUUID = jsonObject.getString("ecuPKIUUID");
            if (TextUtils.isEmpty(policyType) || TextUtils.isEmpty(vin) || TextUtils.isEmpty(ecuSN) || TextUtils.isEmpty(ecuPKIUUID)) {
                initResult = new FCABaseResult(1);
            } else {
                String idToken = result.IdToken;
                String serialNo = DeviceInfo.getSerialNo(AppContext.getContext());

                HashMap<String, String> parms = new HashMap<>();
                parms.put("oemID", "FCA");
                parms.put("vin", vin);
                parms.put("ecuSN", ecuSN);
                parms.put("ecuPKIUUID", ecuPKIUUID);
                parms.put("policyType", policyType);
                parms.put("toolMfgUUID", FcaMetaHelper.getMetaBase64("AAMFG", FcaMetaHelper.keySuffix));
                parms.put("toolModelUUID", FcaMetaHelper.getMetaBase64("AAMOD", FcaMetaHelper.keySuffix));
                parms.put("toolSerial", serialNo);

                HttpDownloader downloader = HttpDownloader.build();
                downloader.addHeader("Authorization", idToken);
                downloader.url = AppSettings.getThirdPartyHost("https://api.autoauth.com", "") + "/autoauth/ADinitiate/";
                downloader.jsonBody = parms;
                downloader.preparePost(true);
                String s = downloader.executeForString();
                if (!TextUtils.isEmpty(s)) {
                    FCAADInitiateResult adInitiate = JSON.parseObject(s, new TypeReference<FCAADInitiateResult>() {});
                    if (adInitiate != null) {
                        // Same success rule as the request branch, except that oemBuffer and
                        // sessionID must both be non-empty before code 0 is set.
                        if (!TextUtils.isEmpty(adInitiate.oemBuffer)) {
                            if (!TextUtils.isEmpty(adInitiate.sessionID)) {
                                adInitiate.code = 0;
                            }
                        }
                        initResult = adInitiate;
                    }
                }
                DiagLog.debug("auto auth AD initiate result: " + initResult);
                if (initResult == null || initResult.code == -1) {
                    initResult = new FCABaseResult(2);
                }
            }
            response = initResult.toString();
        }

        // The logout reply is only logged, so its outcome never changes the response returned to
        // the caller.
        if (!TextUtils.isEmpty(result.IdToken)) {
            String s = logout(result.IdToken);
            DiagLog.debug("auto auth AD request logout: " + s);
        }
        return response;
    }

    /**
     * Posts the username and password as a JSON body with no Authorization header; an empty reply
     * returns null, which autoAuth treats like a missing IdToken.
     */
    public static final FCALoginResult login(String username, String password) {
        FCALoginResult result = null;
        HashMap<String, String> parms = new HashMap<>();
        parms.put("username", username);
        parms.put("password", password);

        HttpDownloader downloader = HttpDownloader.build();
        downloader.url = AppSettings.getThirdPartyHost("https://api.autoauth.com", "") + "/autoauth/login/";
        downloader.jsonBody = parms;
        downloader.preparePost(true);
        String s = downloader.executeForString();
        if (!TextUtils.isEmpty(s)) {
            result = JSON.parseObject(s, new TypeReference<FCALoginResult>() {});
        }
        return result;
    }

    /**
     * Sends a GET with the token as the Authorization header and returns the reply text unparsed.
     */
    public static final String logout(String idToken) {
        HttpDownloader downloader = HttpDownloader.build();
        downloader.addHeader("Authorization", idToken);
        downloader.url = AppSettings.getThirdPartyHost("https://api.autoauth.com", "") + "/autoauth/logout/";
        downloader.prepareGet();
        return downloader.executeForString();
    }
}
