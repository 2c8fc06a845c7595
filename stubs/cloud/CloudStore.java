package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's cloud: what it knows. Accounts, tokens, bound devices, sessions and
 * messages live in memory; packages, UI packages, app builds, per-serial client and X2 configs,
 * gateway data and everything uploaded live in the data folder it is given:
 * <pre>
 * packages/&lt;CodeNo&gt;_V&lt;Version&gt;.zip   diagnostic packages (optional .json beside: more RemotePackageInfo fields)
 * ui/&lt;model&gt;/&lt;version&gt;.zip           UI packages for dev/ui
 * vci/&lt;code&gt;.bin                      VCI firmware for dev/vci
 * app/&lt;versionCode&gt;_&lt;name&gt;.apk        app builds for CheckAppVersion
 * config/&lt;serial&gt;/client.json         GetClientConfig (config/default/ when the serial has none)
 * config/&lt;serial&gt;/x2.zip              GetX2ConfigInfo
 * config/&lt;serial&gt;/x2.json             the X2 profile (OnlineProfile JSON) packed into x2.zip beside it
 * config/&lt;serial&gt;/components.json     GetComponentConfigs
 * gateway/&lt;ServiceName&gt;&lt;Invoke&gt;.json   data of the member-gateway routes
 * messages/*.json                     push messages (ResPushMessageResult.message_Item)
 * product/&lt;code&gt;.*                    vsearch/latestres downloads
 * received/, oss/, outbox/            what the app sent: reports, uploads, mails and check codes
 * </pre>
 */
final class CloudStore {
    static final long TOKEN_LIFETIME = 7L * 24 * 3600 * 1000;

    final Path root;

    static final class Account {
        String memberNo;
        String email;
        String phone;
        String password;
        String nickName;
        String avatarUrl;
        long created = System.currentTimeMillis();
    }

    static final class Device {
        String serialNo;
        String clientId;
        String memberNo;
        String activateCode;
        long activeTime = System.currentTimeMillis();
    }

    static final class Token {
        String memberNo;
        long expires;
    }

    /**
     * memberNo -> account
     */
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /**
     * serial -> device
     */
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /**
     * login SessionID (the Ticket of later calls) -> serial
     */
    final Map<String, String> loginSessions = new ConcurrentHashMap<>();
    /**
     * contact (e-mail or phone) -> check code last sent
     */
    final Map<String, String> checkCodes = new ConcurrentHashMap<>();
    /**
     * msgId -> message (JSON of message_Item)
     */
    final Map<String, JSONObject> messages = Collections.synchronizedMap(new LinkedHashMap<>());

    CloudStore(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root);
        Path dir = root.resolve("messages");
        if (Files.isDirectory(dir)) {
            for (Path file : list(dir)) {
                if (file.toString().endsWith(".json")) {
                    addMessage(JSON.parseObject(read(file)));
                }
            }
        }
    }

    // ---- accounts and tokens ----

    Account findAccount(String email, String phone) {
        for (Account account : accounts.values()) {
            if ((email != null && !email.isEmpty() && email.equalsIgnoreCase(account.email))
                    || (phone != null && !phone.isEmpty() && phone.equals(account.phone))) {
                return account;
            }
        }
        return null;
    }

    /**
     * A JWT-shaped token (its payload carries exp, which the app reads); the store decides what
     * it is worth.
     */
    String issueToken(Account account) {
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        JSONObject payload = new JSONObject();
        payload.put("sub", account.memberNo);
        payload.put("exp", expires / 1000);
        payload.put("jti", UUID.randomUUID().toString());
        String token = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toJSONString()) + "." + CloudCodec.randomText(16);
        Token entry = new Token();
        entry.memberNo = account.memberNo;
        entry.expires = expires;
        tokens.put(token, entry);
        return token;
    }

    /**
     * The account of a live token, else null.
     */
    Account accountOf(String token) {
        Token entry = token == null ? null : tokens.get(token);
        if (entry == null || entry.expires < System.currentTimeMillis()) {
            return null;
        }
        return accounts.get(entry.memberNo);
    }

    void revokeTokens(String memberNo) {
        tokens.values().removeIf(t -> t.memberNo.equals(memberNo));
    }

    private static String base64Url(String text) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- devices ----

    Device bind(Account account, String serialNo, String activateCode) {
        Device device = devices.computeIfAbsent(serialNo, s -> new Device());
        device.serialNo = serialNo;
        device.memberNo = account.memberNo;
        device.activateCode = activateCode;
        if (device.clientId == null) {
            device.clientId = UUID.randomUUID().toString().replace("-", "");
        }
        return device;
    }

    Device deviceByClientId(String clientId) {
        for (Device device : devices.values()) {
            if (device.clientId != null && device.clientId.equals(clientId)) {
                return device;
            }
        }
        return null;
    }

    List<Device> devicesOf(String memberNo) {
        return devices.values().stream().filter(d -> memberNo.equals(d.memberNo)).collect(Collectors.toList());
    }

    // ---- messages ----

    void addMessage(JSONObject message) {
        if (message.getString("msgId") == null) {
            message.put("msgId", UUID.randomUUID().toString());
        }
        if (!message.containsKey("msgTime")) {
            message.put("msgTime", System.currentTimeMillis());
        }
        messages.put(message.getString("msgId"), message);
    }

    // ---- data folder ----

    /**
     * The file under the data folder for a relative path, or null when it leaves the folder.
     */
    Path resolve(String relative) {
        Path path = root.resolve(relative.startsWith("/") ? relative.substring(1) : relative).normalize();
        return path.startsWith(root) ? path : null;
    }

    /**
     * The per-serial config file, else the default one, else null.
     */
    Path config(String serialNo, String name) {
        if (serialNo != null && !serialNo.isEmpty()) {
            Path path = resolve("config/" + serialNo + "/" + name);
            if (path != null && Files.isRegularFile(path)) {
                return path;
            }
        }
        Path path = root.resolve("config/default/" + name);
        return Files.isRegularFile(path) ? path : null;
    }

    /**
     * The X2 profile zip of a serial, else the default one, else null. Where x2.json is newer
     * than the x2.zip beside it (or that is missing), it is packed first as the app installs it:
     * a zip holding data.enc, the JSON as a token with the app's seed.
     */
    synchronized Path x2Profile(String serialNo) throws IOException {
        for (String dir : serialNo == null || serialNo.isEmpty() ? new String[]{"default"} : new String[]{serialNo, "default"}) {
            Path json = resolve("config/" + dir + "/x2.json");
            if (json == null) {
                continue;
            }
            Path zip = json.resolveSibling("x2.zip");
            if (Files.isRegularFile(json) && (!Files.isRegularFile(zip)
                    || Files.getLastModifiedTime(json).compareTo(Files.getLastModifiedTime(zip)) > 0)) {
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry("data.enc"));
                    out.write(CloudCodec.encodeWithSeed(read(json), JsonServices.APP_SEED).getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
            if (Files.isRegularFile(zip)) {
                return zip;
            }
        }
        return null;
    }

    void putConfig(String serialNo, String name, byte[] content) throws IOException {
        Path path = root.resolve("config").resolve(serialNo == null ? "default" : serialNo).resolve(name);
        Files.createDirectories(path.getParent());
        Files.write(path, content);
    }

    /**
     * Stores what the app sent under received/&lt;kind&gt;/, named by time; returns the file.
     */
    Path save(String kind, String name, byte[] content) throws IOException {
        Path dir = root.resolve("received").resolve(kind);
        Files.createDirectories(dir);
        Path file = dir.resolve(System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + "_" + name);
        Files.write(file, content);
        return file;
    }

    JSONArray savedJson(String kind) throws IOException {
        JSONArray array = new JSONArray();
        Path dir = root.resolve("received").resolve(kind);
        if (Files.isDirectory(dir)) {
            for (Path file : list(dir)) {
                array.add(JSON.parse(read(file)));
            }
        }
        return array;
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().collect(Collectors.toList());
        }
    }

    /**
     * The app's beans reach the wire with the first letter of their field names lowered
     * (clientID for ClientID) by the fastjson on its class path; the parsed object answers to
     * both spellings, here and in nested objects.
     */
    static Object bothCases(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : new ArrayList<>(object.keySet())) {
                Object item = bothCases(object.get(key));
                object.put(key, item);
                if (!key.isEmpty()) {
                    object.putIfAbsent(Character.toUpperCase(key.charAt(0)) + key.substring(1), item);
                    object.putIfAbsent(Character.toLowerCase(key.charAt(0)) + key.substring(1), item);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, bothCases(array.get(i)));
            }
        }
        return value;
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Dotted versions compared part by part as numbers where they are numbers.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^[vV]", "").split("[._-]");
        String[] y = b.replaceAll("^[vV]", "").split("[._-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
