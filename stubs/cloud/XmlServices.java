package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's ASMX-style XML services (AuthService.asmx of ps90svc, with the
 * AuthSvc/AuthSvc2/CallSvc/MiscSvc/ZooSvc calls, and UpgradeService.asmx of ugdsvc). It runs the
 * encrypted session: SecuritySessionInfo takes the RSA-wrapped session key, each call's
 * parameters are AES with that key and the request's XT-Session-Iv, and the reply is the same,
 * wrapped in an ASMX &lt;string&gt; and signed in XT-Sign over XT-Request-Id + payload.
 */
final class XmlServices {
    static final int SESSION_SECONDS = 3600;
    static final int SESSION_EXPIRED = 100108;
    static final int BAD_PARAMETER = 10001;
    static final int ACCOUNT_EXISTS = 10002;
    static final int WRONG_ACCOUNT = 10003;
    static final int WRONG_CHECK_CODE = 10004;
    static final int TOKEN_INVALID = 10005;
    static final int DEVICE_NOT_BOUND = 10006;
    static final int REFUSED = 10403;
    static final int NOT_FOUND = 404;

    private static final class Session {
        String key;
        String cpuId;
        long expires;
    }

    private final CloudServer server;
    private final CloudStore store;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * serial -> ADAS parts activated while a test allowed it
     */
    private final Map<String, JSONArray> adasParts = new ConcurrentHashMap<>();

    XmlServices(CloudServer server) {
        this.server = server;
        this.store = server.store;
    }

    // ---- session ----

    CloudServer.Reply securitySessionInfo(CloudServer.Call call) throws Exception {
        String iv = call.header("XT-Session-Iv");
        String encrypted = call.params.get("parameters");
        if (iv == null || encrypted == null || !"Key01".equals(call.header("XT-Key-Code"))) {
            return CloudServer.Reply.status(400);
        }
        JSONObject request = JSON.parseObject(server.codec.rsaDecrypt(encrypted));
        Session session = new Session();
        session.key = request.getString("p");
        session.cpuId = request.getString("c");
        session.expires = System.currentTimeMillis() + SESSION_SECONDS * 1000L;
        if (session.key == null) {
            return CloudServer.Reply.status(400);
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, session);
        JSONObject data = new JSONObject();
        data.put("SessionId", sessionId);
        data.put("RemainingExpirationTime", SESSION_SECONDS);
        return reply(call, session.key, iv, ok(data));
    }

    /**
     * Expires a session now, as the real cloud does after its lifetime (the app then gets
     * 100108, renews it and retries).
     */
    void expireSessions() {
        sessions.clear();
    }

    CloudServer.Reply call(String service, String method, CloudServer.Call call) throws Exception {
        String iv = call.header("XT-Session-Iv");
        String sessionId = call.header("XT-Session-Id");
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || session.expires < System.currentTimeMillis() || iv == null) {
            CloudServer.Reply reply = CloudServer.Reply.text(asmx(""), "text/xml; charset=utf-8");
            reply.headers.put("XT-Error-Code", String.valueOf(SESSION_EXPIRED));
            return reply;
        }
        byte[] content = CloudCodec.sessionDecrypt(call.params.get("parameters"), session.key, iv);
        if ("gzip".equals(call.header("XT-Content-Encoding"))) {
            content = CloudCodec.gunzip(content);
        }
        String text = new String(content, StandardCharsets.UTF_8);
        Object parsed = text.isEmpty() ? null : CloudStore.bothCases(JSON.parse(text));
        JSONObject in = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        return reply(call, session.key, iv, dispatch(method, in, text));
    }

    private CloudServer.Reply reply(CloudServer.Call call, String key, String iv, JSONObject result) throws Exception {
        String json = JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat);
        String payload = CloudCodec.sessionEncrypt(json.getBytes(StandardCharsets.UTF_8), key, iv);
        CloudServer.Reply reply = CloudServer.Reply.text(asmx(payload), "text/xml; charset=utf-8");
        reply.headers.put("XT-Error-Code", "0");
        String requestId = call.header("XT-Request-Id");
        if (requestId != null) {
            reply.headers.put("XT-Sign", server.codec.sign(requestId + payload));
        }
        return reply;
    }

    private static String asmx(String payload) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + payload + "</string>";
    }

    static JSONObject ok(Object data) {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("msg", "");
        result.put("data", data);
        return result;
    }

    static JSONObject error(int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    static JSONObject isOk(boolean ok) {
        JSONObject data = new JSONObject();
        data.put("IsOK", ok);
        data.put("Timestamp", System.currentTimeMillis());
        return data;
    }

    // ---- the calls ----

    private JSONObject dispatch(String method, JSONObject in, String text) throws Exception {
        switch (method) {
            // account (member API)
            case "SendCheckCode":
            case "SendCheckCodeV1":
            case "MemberSendCheckCode":
            case "SendEmailCheckCode":
            case "SendPhoneCheckCode":
                return sendCheckCode(method, in);
            case "CodeChecking":
            case "AssertCheckCode":
                return checkCode(in, true) ? ok(isOk(true)) : error(WRONG_CHECK_CODE, "check code is wrong");
            case "MemberRegister":
                return memberRegister(in);
            case "MemberLogin":
                return memberLogin(in);
            case "MemberLogout": {
                CloudStore.Account account = store.accountOf(in.getString("UserToken"));
                if (account == null) {
                    return error(TOKEN_INVALID, "token is invalid");
                }
                store.tokens.remove(in.getString("UserToken"));
                return ok(isOk(true));
            }
            case "RefreshUserToken":
                return refreshUserToken(in);
            case "MemberResetPassword":
            case "RestPassword":
                return resetPassword(in);
            case "MemberModifyNickName":
            case "MemberModifyAvatarUrl":
            case "EditUserInfo":
                return modifyUser(method, in);
            case "DeleteSelfAccount":
                return deleteAccount(in);
            case "CreateIdToken": {
                CloudStore.Account account = account(in);
                return account == null ? error(TOKEN_INVALID, "token is invalid") : ok(store.issueToken(account));
            }
            case "GetEnableCaptcha":
                // no captcha on this server
                return ok(false);
            case "GetCaptchaInfo":
                return error(NOT_FOUND, "captcha is not enabled");
            case "BindNewAccount":
                return bindNewAccount(in);
            case "ValidateContactWay": {
                CloudStore.Account account = store.findAccount(in.getString("Email"), in.getString("Phone"));
                return ok(isOk(account == null));
            }
            // devices
            case "MemberUnbindDevice":
                return unbindDevice(in);
            case "QueryUserBindDevice":
                return queryDevices(in);
            case "Login":
                return login(in);
            // configuration and files
            case "GetClientConfig":
                return clientConfig(in);
            case "GetX2ConfigInfo":
                return x2Config(in);
            case "CheckAppVersion":
                return checkAppVersion(in);
            case "GetUpdateListExV2":
                return updateList(in);
            case "GetSelectedPackageVersionUpdateInfo":
            case "GetPartialPackage":
                // no partial (difference) packages are held: the full package is the update
                return ok(new JSONArray());
            case "GetVirtualPackageUrl":
                return virtualPackageUrl(in);
            case "GetAuthFile":
                return server.json.authFile(in);
            case "GetComponentConfigs":
            case "GetAgreementPolicy":
            case "GetMaintainDocDetail":
            case "GetEVVciType":
            case "GetCategoryLabel":
            case "GetHelpManual":
            case "GetRepairList":
            case "GetRepairChildTable":
            case "GetResDownloadInfo":
            case "GetExpertLoginType":
            case "QueryModelInfo":
            case "Translate":
                return held(method, in);
            // reports the app sends
            case "AcceptAgreementPolicy":
            case "SubmitFeedback":
            case "ReportVIN":
            case "ReportVersionInfo":
            case "SavePackageUpgradeRecord":
            case "ReportDownloadRecords":
            case "ReportSwitchAction":
                store.save(method, "request.json", text.getBytes(StandardCharsets.UTF_8));
                return "SavePackageUpgradeRecord".equals(method) ? ok(true) : ok(isOk(true));
            // messages
            case "GetMessage":
                return getMessages(in);
            case "MarkMessage":
                return markMessages(in);
            // member gateway
            case "MemberCallService":
            case "CallService":
                return server.json.gateway(in);
            // licence, activation (a device gets its ClientID), subscription, purchase
            case "Register":
            case "MemberBindDevice":
            case "ActivateCard":
            case "PreActivateCard":
            case "ActivateSubscriptionService":
            case "ActivateOEMAccount":
            case "RegisterWithActivation":
            case "ActivateAdas":
                return activation(method, in);
            case "GetAdasStatus": {
                JSONArray parts = adasParts.get(String.valueOf(in.getString("PadSerialNo")));
                if (parts == null) {
                    return error(NOT_FOUND, "no ADAS activation");
                }
                JSONObject data = new JSONObject();
                data.put("ServerNow", now());
                data.put("PadSerialNo", in.getString("PadSerialNo"));
                data.put("Parts", parts);
                return ok(data);
            }
            case "MemberQueryDeviceSubs": {
                // no subscriptions are sold here
                JSONObject data = new JSONObject();
                data.put("Data", new JSONArray());
                data.put("Total", 0);
                data.put("Timestamp", System.currentTimeMillis());
                return ok(data);
            }
            case "MemberQueryDeviceSubDetail":
                return error(NOT_FOUND, "no subscription");
            case "AdvancedLogin":
            case "BeginTrade":
            case "EndTrade":
            case "Emulate":
            case "GetEmulateState":
            case "GetPinQrcode":
            case "GetTradeStateByQrcode":
            case "GetVPIN":
            case "GetVWPin":
            case "GetVWPinOrder":
            case "GetVWPinState":
            case "QueryPinPrice":
                return error(REFUSED, method + " is not available");
            default:
                return error(NOT_FOUND, "unknown method " + method);
        }
    }

    private CloudStore.Account account(JSONObject in) {
        return store.accountOf(in.getString("UserToken"));
    }

    private static String contact(JSONObject in) {
        String email = in.getString("Email");
        return email != null && !email.isEmpty() ? email.toLowerCase(Locale.ROOT) : in.getString("Phone");
    }

    /**
     * A new six-digit code for the contact, "sent" into outbox/.
     */
    private JSONObject sendCheckCode(String method, JSONObject in) throws Exception {
        CloudStore.Account member = account(in);
        if ("MemberSendCheckCode".equals(method) && member == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        // MemberSendCheckCode names no contact: the code goes to the member of the token
        String contact = contact(in) == null && member != null ? (member.email != null ? member.email.toLowerCase(Locale.ROOT) : member.phone) : contact(in);
        if (contact == null || contact.isEmpty()) {
            return error(BAD_PARAMETER, "no e-mail or phone");
        }
        String code = String.format(Locale.ROOT, "%06d", new Random().nextInt(1000000));
        store.checkCodes.put(contact, code);
        Path outbox = store.root.resolve("outbox");
        Files.createDirectories(outbox);
        Files.write(outbox.resolve("checkcode_" + contact.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".txt"), code.getBytes(StandardCharsets.UTF_8));
        if ("SendCheckCode".equals(method)) {
            return ok(new JSONObject());
        }
        return ok(isOk(true));
    }

    private boolean checkCode(JSONObject in, boolean keep) {
        String contact = contact(in);
        String code = in.getString("CheckCode");
        if (contact == null || code == null || !code.equals(store.checkCodes.get(contact))) {
            return false;
        }
        if (!keep) {
            store.checkCodes.remove(contact);
        }
        return true;
    }

    private JSONObject memberRegister(JSONObject in) {
        String password = in.getString("Password");
        if (contact(in) == null || password == null || password.isEmpty()) {
            return error(BAD_PARAMETER, "e-mail or phone and password are needed");
        }
        if (store.findAccount(in.getString("Email"), in.getString("Phone")) != null) {
            return error(ACCOUNT_EXISTS, "account exists");
        }
        if (!checkCode(in, false)) {
            return error(WRONG_CHECK_CODE, "check code is wrong");
        }
        CloudStore.Account account = new CloudStore.Account();
        account.memberNo = "M" + System.nanoTime();
        account.email = in.getString("Email");
        account.phone = in.getString("Phone");
        account.password = password;
        account.nickName = contact(in);
        store.accounts.put(account.memberNo, account);
        return ok(user(account, store.issueToken(account)));
    }

    private JSONObject memberLogin(JSONObject in) {
        CloudStore.Account account = store.findAccount(in.getString("Email"), in.getString("Phone"));
        if (account == null || !account.password.equals(in.getString("Password"))) {
            return error(WRONG_ACCOUNT, "wrong account or password");
        }
        return ok(user(account, store.issueToken(account)));
    }

    private static JSONObject user(CloudStore.Account account, String token) {
        JSONObject data = new JSONObject();
        data.put("UserToken", token);
        data.put("Timestamp", System.currentTimeMillis());
        data.put("MemberNo", account.memberNo);
        data.put("Email", account.email);
        data.put("Phone", account.phone);
        data.put("NickName", account.nickName);
        data.put("AvatarUrl", account.avatarUrl);
        return data;
    }

    private JSONObject refreshUserToken(JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        store.tokens.remove(in.getString("UserToken"));
        JSONObject data = new JSONObject();
        data.put("UserToken", store.issueToken(account));
        data.put("Timestamp", System.currentTimeMillis());
        return ok(data);
    }

    private JSONObject resetPassword(JSONObject in) {
        CloudStore.Account account = store.findAccount(in.getString("Email"), in.getString("Phone"));
        if (account == null) {
            return error(WRONG_ACCOUNT, "no such account");
        }
        if (!checkCode(in, false)) {
            return error(WRONG_CHECK_CODE, "check code is wrong");
        }
        account.password = in.getString("Password");
        store.revokeTokens(account.memberNo);
        return ok(isOk(true));
    }

    private JSONObject modifyUser(String method, JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            account = accountOfSession(in.getString("SessionID"));
        }
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        if ("MemberModifyAvatarUrl".equals(method)) {
            account.avatarUrl = in.getString("AvatarUrl");
        } else {
            account.nickName = in.getString("NickName");
        }
        return ok(isOk(true));
    }

    private JSONObject deleteAccount(JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        store.accounts.remove(account.memberNo);
        store.revokeTokens(account.memberNo);
        store.devices.values().removeIf(d -> account.memberNo.equals(d.memberNo));
        return ok(isOk(true));
    }

    private JSONObject bindNewAccount(JSONObject in) {
        CloudStore.Account account = accountOfSession(in.getString("SessionID"));
        if (account == null) {
            return error(TOKEN_INVALID, "not logged in");
        }
        JSONObject next = new JSONObject();
        next.put("Email", in.getString("NewEmail"));
        next.put("Phone", in.getString("NewPhone"));
        next.put("CheckCode", in.getString("NewCheckCode"));
        if (!checkCode(next, false)) {
            return error(WRONG_CHECK_CODE, "check code is wrong");
        }
        if (next.getString("Email") != null) {
            account.email = next.getString("Email");
        }
        if (next.getString("Phone") != null) {
            account.phone = next.getString("Phone");
        }
        return ok(isOk(true));
    }

    /**
     * The account whose device holds this login SessionID.
     */
    private CloudStore.Account accountOfSession(String sessionId) {
        String serial = sessionId == null ? null : store.loginSessions.get(sessionId);
        CloudStore.Device device = serial == null ? null : store.devices.get(serial);
        return device == null ? null : store.accounts.get(device.memberNo);
    }

    /**
     * The device-side registration: the serial is bound to the account of the e-mail or phone
     * (made here when the check code is right), and the ClientID comes back.
     */
    private JSONObject register(JSONObject in) {
        String serialNo = in.getString("SerialNo");
        if (serialNo == null || serialNo.isEmpty()) {
            return error(BAD_PARAMETER, "no serial number");
        }
        CloudStore.Account account = store.findAccount(in.getString("Email"), in.getString("Phone"));
        if (account == null) {
            if (!checkCode(in, false)) {
                return error(WRONG_CHECK_CODE, "check code is wrong");
            }
            account = new CloudStore.Account();
            account.memberNo = "M" + System.nanoTime();
            account.email = in.getString("Email");
            account.phone = in.getString("Phone");
            account.password = in.getString("Password");
            store.accounts.put(account.memberNo, account);
        } else if (account.password == null || !account.password.equals(in.getString("Password"))) {
            return error(WRONG_ACCOUNT, "wrong account or password");
        }
        CloudStore.Device device = store.bind(account, serialNo, null);
        JSONObject data = new JSONObject();
        data.put("ClientID", device.clientId);
        data.put("Timestamp", System.currentTimeMillis());
        data.put("ServiceSet", serviceSet(device));
        JSONObject user = new JSONObject();
        user.put("Email", account.email);
        user.put("Phone", account.phone);
        user.put("NickName", account.nickName);
        user.put("AvatarUrl", account.avatarUrl);
        data.put("UserInfo", user);
        return ok(data);
    }

    /**
     * What the cloud knows of the device's service: when it was registered, and a service that
     * has ended (EndTime now, no days left): unpaid. Only while a test allows activations is it
     * paid, for a year from now. No trial or package rights are held here.
     */
    private JSONObject serviceSet(CloudStore.Device device) {
        JSONObject set = new JSONObject();
        set.put("DevID", device.clientId);
        set.put("RegTime", format(new Date(device.activeTime)));
        set.put("EndTime", server.activationAllowed ? format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)) : now());
        set.put("RemainDays", server.activationAllowed ? 365 : 0);
        return set;
    }

    private JSONObject device(CloudStore.Device device) {
        JSONObject data = new JSONObject();
        data.put("ClientID", device.clientId);
        data.put("SerialNo", device.serialNo);
        data.put("ActiveTimestamp", device.activeTime);
        data.put("ServiceSet", serviceSet(device));
        return data;
    }

    private JSONObject bindDevice(JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        String serialNo = in.getString("SerialNo");
        if (serialNo == null || serialNo.isEmpty()) {
            return error(BAD_PARAMETER, "no serial number");
        }
        CloudStore.Device bound = store.devices.get(serialNo);
        if (bound != null && bound.memberNo != null && !bound.memberNo.equals(account.memberNo)) {
            return error(DEVICE_NOT_BOUND, "the device is bound to another account");
        }
        JSONObject data = device(store.bind(account, serialNo, in.getString("ActivateCode")));
        data.put("Timestamp", System.currentTimeMillis());
        return ok(data);
    }

    private JSONObject unbindDevice(JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        CloudStore.Device device = store.devices.get(String.valueOf(in.getString("SerialNo")));
        if (device == null || !account.memberNo.equals(device.memberNo)) {
            return error(DEVICE_NOT_BOUND, "the device is not bound to this account");
        }
        store.devices.remove(device.serialNo);
        store.loginSessions.values().removeIf(device.serialNo::equals);
        return ok(isOk(true));
    }

    private JSONObject queryDevices(JSONObject in) {
        CloudStore.Account account = account(in);
        if (account == null) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        String serialNo = in.getString("SerialNo");
        JSONArray list = new JSONArray();
        for (CloudStore.Device device : store.devicesOf(account.memberNo)) {
            if (serialNo == null || serialNo.isEmpty() || serialNo.equals(device.serialNo)) {
                list.add(device(device));
            }
        }
        JSONObject data = new JSONObject();
        data.put("Timestamp", System.currentTimeMillis());
        data.put("DeviceList", list);
        return ok(data);
    }

    /**
     * The device login: a bound ClientID and its owner's live token give a login SessionID.
     */
    private JSONObject login(JSONObject in) {
        CloudStore.Device device = store.deviceByClientId(in.getString("ClientID"));
        if (device == null) {
            return error(DEVICE_NOT_BOUND, "the device is not registered");
        }
        CloudStore.Account account = account(in);
        if (account == null || !account.memberNo.equals(device.memberNo)) {
            return error(TOKEN_INVALID, "token is invalid");
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        store.loginSessions.put(sessionId, device.serialNo);
        JSONObject data = new JSONObject();
        data.put("SessionID", sessionId);
        data.put("Timestamp", System.currentTimeMillis());
        data.put("RenewTime", System.currentTimeMillis() + SESSION_SECONDS * 1000L);
        data.put("SerialNo", device.serialNo);
        data.put("AccountName", account.email != null ? account.email : account.phone);
        data.put("Email", account.email);
        data.put("Phone", account.phone);
        data.put("NickName", account.nickName);
        data.put("CreateTime", new Date(account.created));
        data.put("LastLogin", new Date());
        data.put("UpgradeServer", server.getBaseUrl());
        data.put("ProductCultureInfo", in.getString("CultureInfo"));
        JSONObject user = new JSONObject();
        user.put("Email", account.email);
        user.put("Phone", account.phone);
        user.put("NickName", account.nickName);
        user.put("AvatarUrl", account.avatarUrl);
        data.put("UserInfo", user);
        data.put("ServiceSet", serviceSet(device));
        JSONArray all = new JSONArray();
        for (CloudStore.Device own : store.devicesOf(account.memberNo)) {
            JSONObject item = new JSONObject();
            item.put("DeviceId", own.clientId);
            item.put("SerialNo", own.serialNo);
            item.put("ActiveTime", new Date(own.activeTime));
            item.put("AccountName", data.getString("AccountName"));
            all.add(item);
        }
        data.put("AllDevices", all);
        data.put("Status", 0);
        data.put("HasNotice", false);
        return ok(data);
    }

    // ---- configuration, packages ----

    private JSONObject clientConfig(JSONObject in) throws Exception {
        Path file = store.config(in.getString("SerialNo"), "client.json");
        if (file == null) {
            return error(NOT_FOUND, "no client config for " + in.getString("SerialNo"));
        }
        return ok(JSON.parseObject(CloudStore.read(file)));
    }

    private JSONObject x2Config(JSONObject in) throws Exception {
        String serialNo = in.getString("SerialNo");
        Path file = store.x2Profile(serialNo);
        if (file == null) {
            return error(NOT_FOUND, "no profile for " + serialNo);
        }
        JSONObject data = new JSONObject();
        data.put("Md5", CloudCodec.md5(file));
        data.put("Url", fileUrl(file));
        return ok(data);
    }

    String fileUrl(Path file) {
        return server.getBaseUrl() + "/files/" + store.root.relativize(file).toString().replace('\\', '/');
    }

    /**
     * The newest app build of app/ (named &lt;versionCode&gt;_&lt;versionName&gt;.apk) against
     * the caller's CurrentVersion.
     */
    private JSONObject checkAppVersion(JSONObject in) throws Exception {
        int current = in.getIntValue("CurrentVersion");
        Path newest = null;
        int newestCode = current;
        for (Path file : CloudStore.list(store.root.resolve("app"))) {
            String name = file.getFileName().toString();
            if (!name.endsWith(".apk") || name.indexOf('_') < 0) {
                continue;
            }
            try {
                int code = Integer.parseInt(name.substring(0, name.indexOf('_')));
                if (code > newestCode) {
                    newestCode = code;
                    newest = file;
                }
            } catch (NumberFormatException e) {
                // not a build
            }
        }
        JSONObject data = new JSONObject();
        data.put("Timestamp", System.currentTimeMillis());
        data.put("NeedUpgrade", newest != null);
        data.put("Forced", false);
        data.put("ForceUpgrade", false);
        if (newest != null) {
            String name = newest.getFileName().toString();
            data.put("NewVersion", newestCode);
            data.put("Code", name.substring(name.indexOf('_') + 1, name.length() - 4));
            data.put("URL", fileUrl(newest));
            data.put("MD5", CloudCodec.md5(newest));
            data.put("PublishDatetime", new Date(Files.getLastModifiedTime(newest).toMillis()));
            data.put("Description", new String[0]);
        }
        return ok(data);
    }

    /**
     * GetUpdateListExV2: the newest version of each package in packages/ (for the caller's
     * language where a package names one), as Base64 of the gzipped ServiceRemotePackageInfo.
     */
    private JSONObject updateList(JSONObject in) throws Exception {
        if (in.getString("Ticket") == null || !store.loginSessions.containsKey(in.getString("Ticket"))) {
            return error(TOKEN_INVALID, "not logged in");
        }
        String language = in.getString("LanguageCode");
        Map<String, JSONObject> newest = new java.util.TreeMap<>();
        for (JSONObject info : server.json.packages()) {
            String lang = info.getString("LanguageCode");
            if (lang != null && language != null && !lang.equalsIgnoreCase(language)) {
                continue;
            }
            JSONObject known = newest.get(info.getString("CodeNo"));
            if (known == null || CloudStore.compareVersions(info.getString("Version"), known.getString("Version")) > 0) {
                newest.put(info.getString("CodeNo"), info);
            }
        }
        for (JSONObject info : newest.values()) {
            if (info.getString("ProductSN") == null) {
                info.put("ProductSN", in.getString("ProductSN"));
            }
            if (info.getString("LanguageCode") == null) {
                info.put("LanguageCode", language);
            }
        }
        JSONObject list = new JSONObject();
        list.put("PSUpdateSoftWithSecurityList", new JSONArray(new java.util.ArrayList<>(newest.values())));
        JSONObject strategy = new JSONObject();
        strategy.put("CdnStrategyList", new JSONArray());
        list.put("StrategyInfo", strategy);
        byte[] zipped = CloudCodec.gzip(JSON.toJSONString(list, SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8));
        return ok(java.util.Base64.getEncoder().encodeToString(zipped));
    }

    private JSONObject virtualPackageUrl(JSONObject in) throws Exception {
        String id = in.getString("String");
        for (JSONObject info : server.json.packages()) {
            if (info.getString("CodeNo").equals(id)) {
                return ok(info.getString("FilePath") + info.getString("FileName"));
            }
        }
        return error(NOT_FOUND, "no package " + id);
    }

    /**
     * Answers from config/&lt;serial&gt;/&lt;Method&gt;.json (or config/default/), the data the
     * server holds for that call.
     */
    private JSONObject held(String method, JSONObject in) throws Exception {
        String serialNo = in.getString("SerialNo");
        if (serialNo == null) {
            serialNo = in.getString("ProductSN");
        }
        Path file = store.config(serialNo, method + ".json");
        if (file == null) {
            return error(NOT_FOUND, "no data for " + method);
        }
        return ok(JSON.parse(CloudStore.read(file)));
    }

    // ---- messages ----

    private JSONObject getMessages(JSONObject in) {
        JSONArray list = new JSONArray();
        synchronized (store.messages) {
            for (JSONObject message : store.messages.values()) {
                if (!message.getBooleanValue("isDelete")) {
                    list.add(message);
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("Msgs", list);
        data.put("batchNo", UUID.randomUUID().toString());
        data.put("createTime", now());
        data.put("allAck", list.stream().allMatch(m -> ((JSONObject) m).getBooleanValue("isRead")));
        data.put("serialNo", in.getString("SerialNo"));
        data.put("Timestamp", System.currentTimeMillis());
        return ok(data);
    }

    /**
     * MarkMsgs: {MsgId, Status} items (one or a list); Status "read" or "delete" (any other text
     * counts as read).
     */
    private JSONObject markMessages(JSONObject in) {
        Object marks = in.get("MarkMsgs");
        if (marks instanceof String) {
            marks = CloudStore.bothCases(JSON.parse((String) marks));
        }
        JSONArray items = marks instanceof JSONArray ? (JSONArray) marks : new JSONArray();
        if (marks instanceof JSONObject) {
            items.add(marks);
        }
        int marked = 0;
        for (Object item : items) {
            JSONObject mark = (JSONObject) item;
            JSONObject message = store.messages.get(mark.getString("MsgId"));
            if (message == null) {
                continue;
            }
            String status = String.valueOf(mark.getString("Status")).toLowerCase(Locale.ROOT);
            message.put(status.contains("del") ? "isDelete" : "isRead", true);
            message.put("ackDateTime", now());
            marked++;
        }
        return marked > 0 ? ok(marked) : error(NOT_FOUND, "no such message");
    }

    // ---- activation ----

    /**
     * Refused, unless a test allowed activations: then the device is registered or bound (its
     * ClientID comes back), the card, subscription or OEM account is taken and ADAS parts are
     * recorded for GetAdasStatus.
     */
    private JSONObject activation(String method, JSONObject in) {
        if (!server.activationAllowed) {
            return error(REFUSED, method + " refused");
        }
        switch (method) {
            case "Register":
            case "RegisterWithActivation":
                return register(in);
            case "MemberBindDevice":
                return bindDevice(in);
            case "ActivateAdas": {
                JSONObject part = new JSONObject();
                part.put("PartSerialNo", in.getString("PartSerialNo"));
                part.put("BindDateTime", now());
                part.put("EndDateTime", format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
                adasParts.computeIfAbsent(String.valueOf(in.getString("PadSerialNo")), s -> new JSONArray()).add(part);
                JSONObject data = new JSONObject(part);
                data.put("ServerNow", now());
                data.put("PadSerialNo", in.getString("PadSerialNo"));
                return ok(data);
            }
            case "ActivateCard":
            case "PreActivateCard": {
                JSONObject data = new JSONObject();
                data.put("CardId", in.getString("CardId") != null ? in.getString("CardId") : in.getString("CardPassword"));
                data.put("StartTime", now());
                data.put("Attempts", 1);
                data.put("FailCount", 0);
                return ok(data);
            }
            default:
                return ok(isOk(true));
        }
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }
}
