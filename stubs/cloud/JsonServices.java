package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's JSON services: padgdsvc (dev/region, dev/ui, dev/vci; replies sealed
 * with the request's Draronex_Seed), utilssvc (mails, mailed reports), sharesvc/ECUData (ECU files), logsvc,
 * ecusvc (OSS upload grant, VIN pictures), productsvc (vsearch/latestres), plus the two third
 * party hosts a setting may point here: the OSS upload host (/oss/) and FCA AutoAuth
 * (/autoauth/, which refuses the unlock). The member-gateway routes of MemberCallService and
 * CallService are answered here too, from gateway/ in the data folder.
 */
final class JsonServices {
    static final String APP_SEED = "draronex.app";

    private final CloudServer server;
    private final CloudStore store;
    /**
     * ECU files submitted (submitV2): object key -> ObjectSummary JSON
     */
    private final Map<String, JSONObject> ecuFiles = new ConcurrentHashMap<>();
    /**
     * OSS upload grants handed out: OSSAccessKeyId -> policy
     */
    private final Map<String, String> ossGrants = new ConcurrentHashMap<>();

    JsonServices(CloudServer server) {
        this.server = server;
        this.store = server.store;
    }

    CloudServer.Reply call(CloudServer.Call call) throws Exception {
        String path = call.path;
        switch (path) {
            case "/padgdsvc/dev/region":
                return sealed(call, region(call));
            case "/padgdsvc/dev/ui":
                return sealed(call, ui(call));
            case "/padgdsvc/dev/vci":
                return sealed(call, vci());
            case "/padgdsvc/profile/latestres":
                return sealed(call, XmlServices.error(XmlServices.NOT_FOUND, "no profile resource"));
            case "/utilssvc/main/send":
                return plain(mail(call));
            case "/utilssvc/main/sendDiagReportV2":
                return plain(diagReport(call));
            case "/logsvc/event/upload":
            case "/logsvc/log/upload":
                store.save(path.substring(1).replace('/', '_'), "request.json", logContent(call));
                return plain(XmlServices.ok(true));
            case "/ecusvc/login/getOssDirectParam":
                return plain(ossGrant());
            case "/ecusvc/vinpic/upload":
                return plain(vinPicture(call));
            case "/productsvc/vsearch/latestres":
                return product(call);
            case "/oss":
            case "/oss/":
                return ossUpload(call);
            default:
                break;
        }
        if (path.startsWith("/sharesvc/ECUData/")) {
            return plain(ecu(path.substring("/sharesvc/ECUData/".length()), call));
        }
        if (path.startsWith("/autoauth/")) {
            return autoAuth(path.substring("/autoauth/".length()).replace("/", ""), call);
        }
        return null;
    }

    private static CloudServer.Reply plain(JSONObject result) {
        return CloudServer.Reply.text(JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat), "application/json; charset=utf-8");
    }

    /**
     * Mode 0 replies: sealed with the seed of the Draronex_Seed header (Base64 of its text), or
     * plain when the request carries none.
     */
    private static CloudServer.Reply sealed(CloudServer.Call call, JSONObject result) {
        String header = call.header("Draronex_Seed");
        String json = JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat);
        if (header == null || header.isEmpty()) {
            return CloudServer.Reply.text(json, "application/json; charset=utf-8");
        }
        String seed = new String(Base64.getMimeDecoder().decode(header), StandardCharsets.UTF_8);
        return CloudServer.Reply.text(CloudCodec.encodeWithSeed(json, seed), "text/plain; charset=utf-8");
    }

    // ---- padgdsvc ----

    /**
     * The suitable host for the device is this server.
     */
    private JSONObject region(CloudServer.Call call) {
        if (call.params.get("sno") == null && call.params.get("hwid") == null) {
            return XmlServices.error(XmlServices.BAD_PARAMETER, "no device");
        }
        JSONObject data = new JSONObject();
        data.put("serverHost", server.getBaseUrl());
        data.put("regionId", 1);
        return XmlServices.ok(data);
    }

    /**
     * The newest UI package of ui/&lt;model&gt;/&lt;version&gt;.zip.
     */
    private JSONObject ui(CloudServer.Call call) throws Exception {
        String model = call.params.get("model");
        Path dir = model == null ? null : store.resolve("ui/" + model);
        Path newest = null;
        String version = null;
        if (dir != null) {
            for (Path file : CloudStore.list(dir)) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".zip")) {
                    continue;
                }
                String v = name.substring(0, name.length() - 4);
                if (version == null || CloudStore.compareVersions(v, version) > 0) {
                    version = v;
                    newest = file;
                }
            }
        }
        if (newest == null) {
            return XmlServices.error(XmlServices.NOT_FOUND, "no UI package for " + model);
        }
        JSONObject data = new JSONObject();
        data.put("ver", version);
        data.put("url", server.xml.fileUrl(newest));
        return XmlServices.ok(data);
    }

    /**
     * The firmware files of vci/ (&lt;code&gt;.bin), with their URLs and MD5s.
     */
    private JSONObject vci() throws Exception {
        JSONArray list = new JSONArray();
        for (Path file : CloudStore.list(store.root.resolve("vci"))) {
            String name = file.getFileName().toString();
            if (name.endsWith(".bin")) {
                JSONObject item = new JSONObject();
                item.put("code", name.substring(0, name.length() - 4));
                item.put("url", server.xml.fileUrl(file));
                item.put("md5", CloudCodec.md5(file));
                list.add(item);
            }
        }
        return XmlServices.ok(list);
    }

    // ---- packages ----

    /**
     * Every package file of packages/ as a RemotePackageInfo: &lt;CodeNo&gt;_V&lt;Version&gt;.zip,
     * with the fields of a .json of the same name laid over it.
     */
    List<JSONObject> packages() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Path file : CloudStore.list(store.root.resolve("packages"))) {
            String name = file.getFileName().toString();
            int at = name.lastIndexOf("_V");
            if (name.endsWith(".json") || at <= 0 || !Files.isRegularFile(file)) {
                continue;
            }
            int dot = name.lastIndexOf('.');
            String base = dot > at ? name.substring(0, dot) : name;
            JSONObject info = new JSONObject();
            info.put("CodeNo", name.substring(0, at));
            info.put("Version", base.substring(at + 2));
            info.put("SelName", name.substring(0, at));
            info.put("FileName", name);
            info.put("FilePath", server.getBaseUrl() + "/files/packages/");
            info.put("Size", Files.size(file));
            info.put("MD5", CloudCodec.md5(file));
            info.put("AddTime", new Date(Files.getLastModifiedTime(file).toMillis()));
            info.put("IsCheck", false);
            Path extra = file.resolveSibling(base + ".json");
            if (Files.isRegularFile(extra)) {
                info.putAll(JSON.parseObject(CloudStore.read(extra)));
            }
            list.add(info);
        }
        return list;
    }

    // ---- mails, logs ----

    /**
     * Checks the request's sign (MD5 of "send@" + productId + productId + sno + timestamp) and
     * puts the mail with its attachments into outbox/.
     */
    private JSONObject mail(CloudServer.Call call) throws Exception {
        Map<String, String> p = call.params;
        String expected = CloudCodec.md5(("send@" + p.get("productId") + p.get("productId") + p.get("sno") + p.get("timestamp"))
                .getBytes(StandardCharsets.UTF_8));
        if (p.get("sign") == null || !expected.equalsIgnoreCase(p.get("sign"))) {
            return XmlServices.error(XmlServices.BAD_PARAMETER, "sign is wrong");
        }
        Path dir = store.root.resolve("outbox").resolve("mail_" + System.currentTimeMillis());
        Files.createDirectories(dir);
        Files.write(dir.resolve("mail.json"), JSON.toJSONString(p).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
            Files.write(dir.resolve(safeName(call.fileNames.get(file.getKey()))), file.getValue());
        }
        return XmlServices.ok(true);
    }

    /**
     * A report mailed for a device: the sessionId of its login (XmlServices' Login) names the
     * device, whose serial must be the sno sent; kept in the outbox like a mail.
     */
    private JSONObject diagReport(CloudServer.Call call) throws Exception {
        Map<String, String> p = call.params;
        String serial = p.get("sessionId") == null ? null : store.loginSessions.get(p.get("sessionId"));
        if (serial == null || !serial.equals(p.get("sno"))) {
            return XmlServices.error(XmlServices.BAD_PARAMETER, "not logged in");
        }
        Path dir = store.root.resolve("outbox").resolve("report_" + System.currentTimeMillis());
        Files.createDirectories(dir);
        Files.write(dir.resolve("mail.json"), JSON.toJSONString(p).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
            Files.write(dir.resolve(safeName(call.fileNames.get(file.getKey()))), file.getValue());
        }
        return XmlServices.ok(true);
    }

    private static String safeName(String name) {
        return name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static byte[] logContent(CloudServer.Call call) {
        if (!call.params.isEmpty()) {
            return JSON.toJSONString(call.params).getBytes(StandardCharsets.UTF_8);
        }
        return call.body;
    }

    // ---- OSS ----

    private JSONObject ossGrant() {
        String keyId = "stand-in-" + CloudCodec.randomText(8);
        JSONObject policy = new JSONObject();
        policy.put("expiration", XmlServices.format(new Date(System.currentTimeMillis() + 3600_000L)));
        String policyText = policy.toJSONString();
        String encoded = Base64.getEncoder().encodeToString(policyText.getBytes(StandardCharsets.UTF_8));
        ossGrants.put(keyId, encoded);
        JSONObject data = new JSONObject();
        data.put("policy", encoded);
        data.put("policyText", policyText);
        data.put("OSSAccessKeyId", keyId);
        data.put("signature", CloudCodec.md5((keyId + encoded).getBytes(StandardCharsets.UTF_8)));
        return XmlServices.ok(data);
    }

    /**
     * The OSS form upload: a granted key id with its policy and signature, then the file is
     * kept under oss/&lt;key&gt;.
     */
    private CloudServer.Reply ossUpload(CloudServer.Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            return CloudServer.Reply.status(405);
        }
        Map<String, String> p = call.params;
        String keyId = p.get("OSSAccessKeyId");
        String policy = keyId == null ? null : ossGrants.get(keyId);
        if (policy == null || !policy.equals(p.get("policy"))
                || !CloudCodec.md5((keyId + policy).getBytes(StandardCharsets.UTF_8)).equals(p.get("signature"))) {
            return CloudServer.Reply.status(403);
        }
        Path target = p.get("key") == null ? null : store.resolve("oss/" + p.get("key"));
        byte[] content = call.files.get("file");
        if (target == null || content == null) {
            return CloudServer.Reply.status(400);
        }
        Files.createDirectories(target.getParent());
        Files.write(target, content);
        CloudServer.Reply reply = CloudServer.Reply.status(Integer.parseInt(p.getOrDefault("success_action_status", "204")));
        return reply;
    }

    private JSONObject vinPicture(CloudServer.Call call) throws Exception {
        byte[] content = call.files.get("file");
        if (content == null) {
            return XmlServices.error(XmlServices.BAD_PARAMETER, "no file");
        }
        Path target = store.resolve("oss/vinpic/" + System.currentTimeMillis() + "_" + safeName(call.fileNames.get("file")));
        Files.createDirectories(target.getParent());
        Files.write(target, content);
        return XmlServices.ok(store.root.resolve("oss").relativize(target).toString().replace('\\', '/'));
    }

    // ---- ECU files ----

    /**
     * getUploadUrl grants a key in the device's folder, the app puts the file on the OSS host,
     * submitV2 lists it, filelistV2 lists a folder, downfile/GetAuthFile give its URL, userScore
     * rates it.
     */
    private JSONObject ecu(String method, CloudServer.Call call) throws Exception {
        Map<String, String> p = call.params;
        switch (method) {
            case "getUploadUrl": {
                String url = p.get("url");
                if (url == null || url.isEmpty()) {
                    return XmlServices.error(XmlServices.BAD_PARAMETER, "no url");
                }
                JSONObject data = new JSONObject();
                data.put("type", 1);
                data.put("key", "ECUData/" + (url.startsWith("/") ? url.substring(1) : url));
                data.put("region", "local");
                data.put("bucketName", "stand-in");
                return XmlServices.ok(data);
            }
            case "submitV2": {
                String key = p.get("url");
                Path file = key == null ? null : store.resolve("oss/" + key);
                if (file == null || !Files.isRegularFile(file)) {
                    return XmlServices.error(XmlServices.NOT_FOUND, "the file was not uploaded");
                }
                if (p.get("md5") != null && !p.get("md5").equalsIgnoreCase(CloudCodec.md5(file))) {
                    return XmlServices.error(XmlServices.BAD_PARAMETER, "md5 does not match");
                }
                JSONObject item = new JSONObject();
                item.put("name", p.getOrDefault("src_file_name", file.getFileName().toString()));
                item.put("md5", CloudCodec.md5(file));
                item.put("size", Files.size(file));
                item.put("lastModified", XmlServices.now());
                item.put("url", key);
                item.put("parent_abs_path", parent(key));
                item.put("score", 0.0);
                item.put("download_count", 0);
                item.put("use_count", 0);
                item.put("sno", p.get("sno"));
                item.put("if_private", Boolean.parseBoolean(p.get("if_private")));
                ecuFiles.put(key, item);
                return XmlServices.ok(key);
            }
            case "checkUpload": {
                JSONObject body = (JSONObject) CloudStore.bothCases(JSON.parseObject(call.bodyText()));
                JSONObject data = new JSONObject();
                JSONArray names = body == null ? null : body.getJSONArray("objectNames");
                if (names != null) {
                    for (Object name : names) {
                        data.put(String.valueOf(name), ecuFiles.values().stream()
                                .anyMatch(f -> String.valueOf(name).equals(f.getString("name")) || String.valueOf(name).equals(f.getString("url"))));
                    }
                }
                return XmlServices.ok(data);
            }
            case "filelistV2":
                return ecuList((JSONObject) CloudStore.bothCases(JSON.parseObject(call.bodyText())));
            case "downfile": {
                JSONObject item = ecuFiles.get(String.valueOf(p.get("key")));
                if (item == null) {
                    return XmlServices.error(XmlServices.NOT_FOUND, "no such file");
                }
                item.put("download_count", item.getIntValue("download_count") + 1);
                return XmlServices.ok(server.getOssHost() + item.getString("url"));
            }
            case "userScore": {
                JSONObject item = ecuFiles.get(String.valueOf(p.get("key")));
                if (item == null) {
                    return XmlServices.error(XmlServices.NOT_FOUND, "no such file");
                }
                List<Double> scores = item.getObject("scores", List.class);
                if (scores == null) {
                    scores = new ArrayList<>();
                }
                scores.add(Double.parseDouble(p.get("score")));
                item.put("scores", scores);
                item.put("score", scores.stream().mapToDouble(Double::doubleValue).average().orElse(0));
                return XmlServices.ok(item);
            }
            default:
                return XmlServices.error(XmlServices.NOT_FOUND, "unknown method " + method);
        }
    }

    private static String parent(String key) {
        int at = key.lastIndexOf('/');
        return at < 0 ? "" : key.substring(0, at);
    }

    /**
     * The files directly under parent_abs_path (all when it is empty), name filter, paged; the
     * sub-folders as commonPrefixes.
     */
    private JSONObject ecuList(JSONObject filter) {
        String folder = filter == null ? null : filter.getString("parent_abs_path");
        String name = filter == null ? null : filter.getString("name");
        int size = filter == null || filter.getIntValue("PageSize") <= 0 ? 20 : filter.getIntValue("PageSize");
        int index = filter == null ? 0 : Math.max(0, filter.getIntValue("PageIndex") - 1);
        JSONArray objects = new JSONArray();
        Map<String, JSONObject> folders = new java.util.TreeMap<>();
        List<JSONObject> all = new ArrayList<>(ecuFiles.values());
        all.sort((a, b) -> a.getString("url").compareTo(b.getString("url")));
        for (JSONObject item : all) {
            String parent = item.getString("parent_abs_path");
            if (folder == null || folder.isEmpty() || parent.equals(folder)) {
                if (name == null || item.getString("name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    objects.add(item);
                }
            } else if (parent.startsWith(folder + "/")) {
                String child = folder + "/" + parent.substring(folder.length() + 1).split("/")[0];
                JSONObject prefix = new JSONObject();
                prefix.put("id", child);
                prefix.put("url", child);
                prefix.put("name", child.substring(child.lastIndexOf('/') + 1));
                prefix.put("parent_abs_path", folder);
                folders.put(child, prefix);
            }
        }
        JSONObject data = new JSONObject();
        data.put("parent_abs_path", folder);
        data.put("marker", String.valueOf(index + 1));
        int from = Math.min(objects.size(), index * size);
        int to = Math.min(objects.size(), from + size);
        data.put("nextMarker", to < objects.size() ? String.valueOf(index + 2) : "");
        data.put("maxKeys", size);
        data.put("objectSummaries", new JSONArray(objects.subList(from, to)));
        data.put("commonPrefixes", new JSONArray(new ArrayList<>(folders.values())));
        return XmlServices.ok(data);
    }

    /**
     * GetAuthFile: the download URL of an uploaded object.
     */
    JSONObject authFile(JSONObject in) {
        String key = in.getString("Key");
        Path file = key == null ? null : store.resolve("oss/" + key);
        if (file == null || !Files.isRegularFile(file)) {
            return XmlServices.error(XmlServices.NOT_FOUND, "no such file");
        }
        JSONObject data = new JSONObject();
        data.put("url", server.getOssHost() + key);
        data.put("bucket", in.getString("Bucket"));
        data.put("file_key", key);
        data.put("expire", System.currentTimeMillis() + 3600_000L);
        data.put("date", XmlServices.now());
        JSONObject result = new JSONObject();
        result.put("Data", data);
        result.put("Timestamp", System.currentTimeMillis());
        return XmlServices.ok(result);
    }

    // ---- products ----

    /**
     * The newest file of product/ named &lt;code&gt;_&lt;version&gt;.&lt;ext&gt;; the request
     * and the reply are app-seed tokens.
     */
    private CloudServer.Reply product(CloudServer.Call call) throws Exception {
        String text = call.params.get("parameters") == null ? null : CloudCodec.decodeWithSeed(call.params.get("parameters"), APP_SEED);
        JSONObject request = text == null ? null : JSON.parseObject(text);
        JSONObject result;
        if (request == null || request.getString("code") == null) {
            result = XmlServices.error(XmlServices.BAD_PARAMETER, "no code");
        } else {
            String code = request.getString("code");
            Path newest = null;
            String version = null;
            for (Path file : CloudStore.list(store.root.resolve("product"))) {
                String name = file.getFileName().toString();
                int dot = name.lastIndexOf('.');
                if (!name.startsWith(code + "_") || dot <= code.length()) {
                    continue;
                }
                String v = name.substring(code.length() + 1, dot);
                if (version == null || CloudStore.compareVersions(v, version) > 0) {
                    version = v;
                    newest = file;
                }
            }
            if (newest == null) {
                result = XmlServices.error(XmlServices.NOT_FOUND, "no " + code);
            } else {
                JSONObject data = new JSONObject();
                data.put("ver", version);
                data.put("url", server.xml.fileUrl(newest));
                result = XmlServices.ok(data);
            }
        }
        return CloudServer.Reply.text(CloudCodec.encodeWithSeed(JSON.toJSONString(result), APP_SEED), "text/plain; charset=utf-8");
    }

    // ---- member gateway ----

    /**
     * MemberCallService / CallService: {ServiceName, Invoke, Content}. A route with data in
     * gateway/&lt;ServiceName&gt;&lt;Invoke&gt;.json is answered from it (a list: the records the
     * Content asks for); an upload or add route
     * stores the Content under received/gateway/; any other route is not found. The inner
     * StateResult is the routed service's envelope.
     */
    JSONObject gateway(JSONObject in) throws Exception {
        String service = in.getString("ServiceName");
        String invoke = in.getString("Invoke");
        if (service == null || invoke == null) {
            return XmlServices.error(XmlServices.BAD_PARAMETER, "no route");
        }
        Path data = store.resolve("gateway/" + service + (invoke.startsWith("/") ? "" : "/") + invoke + ".json");
        if (data != null && Files.isRegularFile(data)) {
            Object held = JSON.parse(CloudStore.read(data));
            return XmlServices.ok(XmlServices.ok(held instanceof JSONArray ? asked((JSONArray) held, in.getString("Content")) : held));
        }
        String last = invoke.substring(invoke.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (last.contains("upload") || last.equals("add")) {
            String content = in.getString("Content");
            store.save("gateway", (service + invoke).replaceAll("[^A-Za-z0-9._-]", "_") + ".txt",
                    (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return XmlServices.ok(XmlServices.ok(true));
        }
        return XmlServices.ok(XmlServices.error(XmlServices.NOT_FOUND, "no data for " + service + invoke));
    }

    /**
     * The held records that agree with each field of the Content (JSON, or form as key=value)
     * they have: the models of the make asked for, the record of the id asked for.
     */
    private static JSONArray asked(JSONArray records, String content) {
        JSONObject fields = new JSONObject();
        if (content != null && content.trim().startsWith("{")) {
            fields = JSON.parseObject(content);
        } else if (content != null) {
            for (String pair : content.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        JSONArray found = new JSONArray();
        for (Object record : records) {
            boolean agrees = true;
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                Object held = ((JSONObject) record).get(field.getKey());
                String value = String.valueOf(field.getValue());
                if (held != null && !value.isEmpty() && !String.valueOf(held).equalsIgnoreCase(value)) {
                    agrees = false;
                }
            }
            if (agrees) {
                found.add(record);
            }
        }
        return found;
    }

    // ---- FCA AutoAuth ----

    /**
     * login takes an account of this server (username = e-mail or phone) and gives an IdToken;
     * logout ends it; ADrequest and ADinitiate (the gateway unlock) are refused.
     */
    private CloudServer.Reply autoAuth(String method, CloudServer.Call call) {
        JSONObject result = new JSONObject();
        switch (method) {
            case "login": {
                JSONObject body = JSON.parseObject(call.bodyText());
                String user = body == null ? null : body.getString("username");
                CloudStore.Account account = store.findAccount(user, user);
                if (account == null || !account.password.equals(body.getString("password"))) {
                    result.put("code", 401);
                    result.put("msg", "wrong username or password");
                } else {
                    result.put("code", 0);
                    result.put("IdToken", store.issueToken(account));
                }
                break;
            }
            case "logout": {
                boolean known = call.header("Authorization") != null && store.tokens.remove(call.header("Authorization")) != null;
                result.put("code", known ? 0 : 401);
                result.put("msg", known ? "logged out" : "not logged in");
                break;
            }
            case "ADrequest":
            case "ADinitiate":
                result.put("code", 403);
                result.put("msg", "unlock refused");
                break;
            default:
                return CloudServer.Reply.status(404);
        }
        return CloudServer.Reply.text(result.toJSONString(), "application/json; charset=utf-8");
    }
}
