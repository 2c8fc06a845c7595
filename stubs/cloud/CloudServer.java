package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's cloud (the hosts behind com.draronex.dcloud.service.*), a small
 * working server on 127.0.0.1. It answers the ASMX-style XML services with their encrypted
 * session (XmlServices) and the JSON services (JsonServices), serves the files of its data folder
 * under /files/, and takes the OSS uploads (/oss/) and the FCA AutoAuth calls (/autoauth/) when a
 * setting points those hosts here. The app reaches it through the system property
 * draronex.server.url (see {@link #useAsServer()}).
 * <p>
 * Licence, device activation (Register, MemberBindDevice: the ClientID), activation-card,
 * subscription, ADAS/OEM activation and purchase answers are refusals, and a device's service set
 * has ended (unpaid); only a test's own {@link #allowActivation(boolean)} lets activations succeed
 * and makes the service set paid.
 * <p>
 * Start: {@code new CloudServer(dataDir, 0).start()}, or {@code main(dataDir [port])}.
 */
public final class CloudServer {
    public static final String SERVER_URL_PROPERTY = "draronex.server.url";
    public static final String DEFAULT_KEY = "stubs/cloud/cloud-private-key.pem";

    final CloudStore store;
    final CloudCodec codec;
    final XmlServices xml;
    final JsonServices json;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    volatile boolean activationAllowed;

    /**
     * A server over the data folder, on the given port (0: one the system picks), with the
     * project's key (DEFAULT_KEY under the working folder).
     */
    public CloudServer(Path dataDir, int port) throws Exception {
        this(dataDir, port, Paths.get(DEFAULT_KEY));
    }

    public CloudServer(Path dataDir, int port, Path privateKeyPem) throws Exception {
        this.store = new CloudStore(dataDir.toAbsolutePath().normalize());
        this.codec = new CloudCodec(privateKeyPem);
        this.requestedPort = port;
        this.xml = new XmlServices(this);
        this.json = new JsonServices(this);
    }

    public synchronized CloudServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * http://127.0.0.1:&lt;port&gt;, with no trailing slash, as the app's server URL setting.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Points the app at this server: sets draronex.server.url to the base URL.
     */
    public CloudServer useAsServer() {
        System.setProperty(SERVER_URL_PROPERTY, getBaseUrl());
        return this;
    }

    /**
     * The host the app's OSS uploads go to when its setting points them here.
     */
    public String getOssHost() {
        return getBaseUrl() + "/oss/";
    }

    /**
     * Only a test calls this: activations (device registration and binding, cards,
     * subscriptions, ADAS, OEM accounts) succeed and service sets are paid while it is on.
     * Purchases stay refused.
     */
    public void allowActivation(boolean allowed) {
        activationAllowed = allowed;
    }

    public Path getDataDir() {
        return store.root;
    }

    /**
     * The client config (JSON as GetClientConfig sends it) held for a serial, null for any.
     */
    public void putClientConfig(String serialNo, String clientConfigJson) throws IOException {
        store.putConfig(serialNo, "client.json", clientConfigJson.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The X2 profile file held for a serial, null for any.
     */
    public void putX2Config(String serialNo, byte[] profile) throws IOException {
        store.putConfig(serialNo, "x2.zip", profile);
    }

    /**
     * A message for GetMessage (fields of ResPushMessageResult.message_Item, as JSON).
     */
    public void addMessage(String messageJson) {
        store.addMessage(com.alibaba.fastjson.JSON.parseObject(messageJson));
    }

    // ---- HTTP ----

    /**
     * One request as the services see it: the form or multipart fields, the uploaded files, the
     * raw body and the headers.
     */
    static final class Call {
        String method;
        String path;
        HttpExchange exchange;
        byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply text(String text, String contentType) {
            Reply reply = new Reply();
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            reply.contentType = contentType;
            return reply;
        }

        static Reply status(int status) {
            Reply reply = text("", "text/plain");
            reply.status = status;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = read(exchange);
            reply = route(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(String.valueOf(e), "text/plain");
            reply.status = 500;
        }
        if (reply == null) {
            reply = Reply.status(404);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(Call call) throws Exception {
        String path = call.path;
        if (path.startsWith("/files/") && ("GET".equals(call.method) || "HEAD".equals(call.method))) {
            return serveFile(call, store.resolve(path.substring("/files/".length())));
        }
        if (path.startsWith("/oss/") && ("GET".equals(call.method) || "HEAD".equals(call.method))) {
            return serveFile(call, store.resolve("oss/" + path.substring("/oss/".length())));
        }
        int asmx = path.indexOf(".asmx/");
        if (asmx > 0) {
            String service = path.substring(0, asmx + 5);
            String method = path.substring(asmx + 6);
            if (method.equals("SecuritySessionInfo")) {
                return xml.securitySessionInfo(call);
            }
            return xml.call(service, method, call);
        }
        return json.call(call);
    }

    /**
     * A file of the data folder, whole or from the byte a Range header names.
     */
    Reply serveFile(Call call, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            return Reply.status(404);
        }
        byte[] data = Files.readAllBytes(file);
        Reply reply = new Reply();
        reply.contentType = "application/octet-stream";
        String range = call.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            int from = Integer.parseInt(parts[0].trim());
            int to = parts.length > 1 && !parts[1].trim().isEmpty() ? Integer.parseInt(parts[1].trim()) : data.length - 1;
            if (from >= data.length) {
                reply = Reply.status(416);
                reply.headers.put("Content-Range", "bytes */" + data.length);
                return reply;
            }
            to = Math.min(to, data.length - 1);
            reply.status = 206;
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            reply.body = java.util.Arrays.copyOfRange(data, from, to + 1);
        } else {
            reply.body = data;
        }
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.exchange = exchange;
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        try (InputStream in = exchange.getRequestBody()) {
            call.body = in.readAllBytes();
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, call.params);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(call.bodyText(), call.params);
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(call, type);
        }
        return call;
    }

    private static void parseForm(String text, Map<String, String> params) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    private static void parseMultipart(Call call, String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    call.files.put(name, content);
                    call.fileNames.put(name, fileName);
                } else {
                    call.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Runs the stand-in until the process ends: {@code main(dataDir [port [keyPem]])}. Prints the
     * base URL.
     */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "target/cloud-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        Path key = Paths.get(args.length > 2 ? args[2] : DEFAULT_KEY);
        CloudServer server = new CloudServer(data, port, key).start();
        System.out.println(server.getBaseUrl());
    }}
