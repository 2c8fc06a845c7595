package com.draronex.dcloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.base.ServiceBase;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.GetUploadUrlParameter;
import com.draronex.dcloud.parameter.LoginParameter;
import com.draronex.dcloud.result.GetUploadUrlResult;
import com.draronex.dcloud.result.LoginResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.settings.AppSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import widget.StringCodec;

/**
 * One request through the XML session path (AuthSvc.login: session handshake with the CLDRK key,
 * encrypted call, signed reply), the renewal of an expired session, and one request through the
 * JSON path (EcuSvc.getUploadUrl), each to a server on 127.0.0.1 that this test runs; the base
 * URL is the AppSettings server URL setting. The server reads the handshake with the stand-in
 * cloud's private key (stubs/cloud).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudRequestTest {

    private HttpServer server;
    private final Map<String, Map<String, String>> forms = new HashMap<>();
    private final Map<String, Map<String, String>> headers = new HashMap<>();
    private String sessionKey;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        ServiceBase.cachedSession = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        System.setProperty(AppSettings.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty(AppSettings.SERVER_URL_PROPERTY);
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : out.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void record(String name, HttpExchange exchange, Map<String, String> form) {
        forms.put(name, form);
        Map<String, String> h = new HashMap<>();
        for (String key : new String[]{"XT-Session-Id", "XT-Session-Iv", "XT-Request-Id", "XT-Key-Code"}) {
            h.put(key, exchange.getRequestHeaders().getFirst(key));
        }
        headers.put(name, h);
    }

    private static void reply(HttpExchange exchange, String body, Map<String, String> replyHeaders) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        replyHeaders.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String asmxString(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">" + text + "</string>";
    }

    private static PrivateKey cloudKey() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/cloud/cloud-private-key.pem")), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
    }

    private static String sign(PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private int sessions;
    private final List<String> loginSessions = new ArrayList<>();

    /**
     * The handshake issues S-1, S-2...; Login answers 100108 (session expired) to the sessions
     * listed in expired, else the signed, encrypted reply.
     */
    private void serveAuth(PrivateKey key, Set<String> expired) {
        server.createContext("/ps90svc/AuthService.asmx/SecuritySessionInfo", exchange -> {
            try {
                Map<String, String> form = readForm(exchange);
                record("session", exchange, form);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                JSONObject hello = JSON.parseObject(new String(rsa.doFinal(Base64.decode(form.get("parameters"), Base64.DEFAULT)), StandardCharsets.UTF_8));
                sessionKey = hello.getString("p");
                String iv = exchange.getRequestHeaders().getFirst("XT-Session-Iv");
                String info = "{\"code\":0,\"data\":{\"SessionId\":\"S-" + (++sessions) + "\",\"RemainingExpirationTime\":3600}}";
                reply(exchange, asmxString(StringCodec.encrypt(info.getBytes(StandardCharsets.UTF_8), sessionKey, iv)), new HashMap<>());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/ps90svc/AuthService.asmx/Login", exchange -> {
            try {
                Map<String, String> form = readForm(exchange);
                record("login", exchange, form);
                String session = exchange.getRequestHeaders().getFirst("XT-Session-Id");
                loginSessions.add(session);
                Map<String, String> h = new HashMap<>();
                if (expired.contains(session)) {
                    h.put("XT-Error-Code", "100108");
                    reply(exchange, asmxString(""), h);
                    return;
                }
                String iv = exchange.getRequestHeaders().getFirst("XT-Session-Iv");
                String sent = new String(StringCodec.decode(form.get("parameters"), sessionKey, iv), StandardCharsets.UTF_8);
                form.put("json", sent);
                String payload = StringCodec.encrypt("{\"code\":0,\"msg\":\"ok\",\"data\":{\"AccountName\":\"tech1\",\"SerialNo\":\"SN-9\"}}".getBytes(StandardCharsets.UTF_8), sessionKey, iv);
                h.put("XT-Sign", sign(key, exchange.getRequestHeaders().getFirst("XT-Request-Id") + payload));
                reply(exchange, asmxString(payload), h);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void loginGoesThroughTheEncryptedSession() throws Exception {
        serveAuth(cloudKey(), Collections.emptySet());

        LoginParameter param = new LoginParameter();
        param.ClientID = "C-7";
        param.UserToken = "T-7";
        param.CultureInfo = "en-US";
        param.NetworkTag = "EN";
        OperatingResult<LoginResult> result = CloudServices.getInstance().getAuthSvc().login(param);

        assertEquals("Key01", headers.get("session").get("XT-Key-Code"));
        assertNotNull(sessionKey);
        assertEquals("S-1", headers.get("login").get("XT-Session-Id"));
        LoginParameter sent = JSON.parseObject(forms.get("login").get("json"), LoginParameter.class);
        assertEquals("C-7", sent.ClientID);
        assertEquals("T-7", sent.UserToken);
        assertEquals("EN", sent.NetworkTag);
        assertEquals("en-US", sent.CultureInfo);

        assertNotNull(result);
        assertTrue(result.isSuccess());
        assertEquals("ok", result.Message);
        assertEquals("tech1", result.Result.AccountName);
        assertEquals("SN-9", result.Result.SerialNo);
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallSentOnceMore() throws Exception {
        serveAuth(cloudKey(), Collections.singleton("S-1"));

        LoginParameter param = new LoginParameter();
        param.ClientID = "C-7";
        param.UserToken = "T-7";
        OperatingResult<LoginResult> result = CloudServices.getInstance().getAuthSvc().login(param);

        assertEquals(Arrays.asList("S-1", "S-2"), loginSessions);
        assertEquals("C-7", JSON.parseObject(forms.get("login").get("json"), LoginParameter.class).ClientID);
        assertNotNull(result);
        assertTrue(result.isSuccess());
        assertEquals("tech1", result.Result.AccountName);
    }

    @Test
    public void uploadUrlGoesThroughTheJsonService() throws Exception {
        server.createContext("/sharesvc/ECUData/getUploadUrl", exchange -> {
            try {
                record("upload", exchange, readForm(exchange));
                reply(exchange, "{\"code\":0,\"data\":{\"key\":\"ECUData/UserUpload/APP/a.bin\",\"region\":\"hangzhou\",\"bucketName\":\"ecu\"}}", new HashMap<>());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        GetUploadUrlParameter param = new GetUploadUrlParameter();
        param.source = "APP";
        param.url = "/a.bin";
        StateResult<GetUploadUrlResult> result = CloudServices.getInstance().getEcuSvc().getUploadUrl(param);

        assertEquals("APP", forms.get("upload").get("source"));
        assertEquals("/a.bin", forms.get("upload").get("url"));
        assertNotNull(result);
        assertTrue(result.isSuccess());
        assertEquals("ECUData/UserUpload/APP/a.bin", result.data.key);
        assertEquals("hangzhou", result.data.region);
        assertEquals("ecu", result.data.bucketName);
    }
}
