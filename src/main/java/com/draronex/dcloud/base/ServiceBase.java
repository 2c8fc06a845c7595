/*
 * Base for remote service clients: each subclass supplies getBaseUrl, and this class builds
 * request URLs, decodes encoded replies and parses them into StateResult, converts StateResult to
 * OperatingResult, and reads the text of a simple XML string wrapper. URLs come from getBaseUrl
 * when useLocalService is true, and otherwise from AppSettings' server URL plus a path. The
 * helpers keep no per-call state. The session cache and className are static, so every subclass
 * and instance shares them.
 */
package com.draronex.dcloud.base;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.settings.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.archive.ZipUtils;
import widget.StringCodec;

public abstract class ServiceBase {

    public String servicePath;
    /**
     * Shared by all services; getCachedSession only reads it and never writes it.
     */
    public static SessionInfo cachedSession;
    /**
     * Defaults to false, so URLs are built from AppSettings unless a caller switches this on.
     */
    public boolean useLocalService = false;
    /**
     * Static and set in every constructor, so it holds the simple name of whichever subclass was
     * constructed most recently.
     */
    public static String className;

    public abstract String getBaseUrl();

    public ServiceBase(String servicePath) {
        this.servicePath = servicePath;
        className = this.getClass().getSimpleName();
    }

    public final static class SessionInfo {
        public String userName;
        public String sessionId;
        /**
         * Compared with System.currentTimeMillis in getCachedSession, so it must be epoch
         * milliseconds.
         */
        public long expireTime;
    }

    /**
     * 返回未过期的缓存会话，否则返回null
     */
    public static SessionInfo getCachedSession() {
        // A session counts only when userName is set. For example, expireTime = now + 1000 returns
        // the session, while expireTime = now returns null because the check is strict.
        if (cachedSession == null || cachedSession.userName == null) {
            return null;
        }
        if (System.currentTimeMillis() < cachedSession.expireTime) {
            return cachedSession;
        }
        return null;
    }

    /**
     * 获取域名信息，可以在这里做切换
     */
    public final String getSessionInfoUrl() {
        String url;
        // Picks the base the same way as buildUrl, but uses a fixed auth service path in place of
        // servicePath.
        if (useLocalService) {
            url = getBaseUrl();
        } else {
            url = AppSettings.getServerUrl() + "/ps90svc/AuthService.asmx";
        }
        // A null or empty base is returned as is, and the endpoint name is not appended.
        if (!TextUtils.isEmpty(url)) {
            if (!url.endsWith("/")) {
                url += "/";
            }
            url = url + "SecuritySessionInfo";
        }
        return url;
    }

    /**
     * 根据method，创建Url
     */
    public String buildUrl(String method) {
        String url;
        if (useLocalService) {
            url = getBaseUrl();
        } else {
            url = AppSettings.getServerUrl() + servicePath;
        }
        // A slash is added only when it is missing, so the bases "X/svc" and "X/svc/" both give
        // "X/svc/Login" for method "Login". A null or empty base skips this step.
        if (!TextUtils.isEmpty(url)) {
            if (!url.endsWith("/")) {
                url += "/";
            }
            url = url + method;
        }
        return url;
    }

    public final <T> OperatingResult<T> toOperatingResult(StateResult<T> stateResult) {
        // A null input yields null instead of throwing; otherwise the conversion is left to
        // StateResult.
        if (stateResult != null) {
            return stateResult.toOperatingResult();
        }
        return null;
    }

    /**
     * 解码响应内容并解析；urltitle不为空时内容需要先解压
     */
    public final <T> StateResult<T> requestAndParse(String param, String productId, String flag, TypeReference<StateResult<T>> typeReference, String urltitle) {
        String decomprResponContent = null;
        // A null or empty param returns null before any decoding.
        if (TextUtils.isEmpty(param)) {
            return null;
        }

        // A non-empty urltitle marks the decoded bytes as compressed. In this branch, failures in
        // decode or decompress are not caught and reach the caller.
        if (!TextUtils.isEmpty(urltitle)) {
            byte[] ret = StringCodec.decode(param, productId, flag);
            decomprResponContent = ZipUtils.decompress(ret);
        } else {
            // In the plain branch, any decode failure is printed and leaves the content null,
            // which then returns null below.
            try {
                byte[] bytes = StringCodec.decode(param, productId, flag);
                decomprResponContent = new String(bytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(decomprResponContent)) {
            return null;
        }
        // The TypeReference carries the full generic type, so fastjson can build T inside
        // StateResult. Malformed JSON throws from this call.
        StateResult<T> stateResult = JSON.parseObject(decomprResponContent, typeReference);
        return stateResult;
    }

    public final String parseXmlString(String input) {
        ByteArrayInputStream inputStream = null;
        NodeList nodeList = null;
        try {
            // Returns the first child's text of the first string element, so
            // "<string>abc</string>" gives "abc". It returns null for empty input, when there is
            // no such element, or when the element is empty.
            if (TextUtils.isEmpty(input)) {
                return null;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Where the parser supports this feature, input with a DOCTYPE fails with a
                // SAXException, which ends in the null return.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 解析器不支持该特性时按默认方式解析
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            inputStream = new ByteArrayInputStream(input.getBytes("UTF-8"));
            Document doc = db.parse(inputStream);
            nodeList = doc.getElementsByTagName("string");
            inputStream.close();
            if (nodeList == null) {
                return null;
            }
            if (nodeList.getLength() == 0) {
                return null;
            }
            if (nodeList.item(0).getFirstChild() == null) {
                return null;
            }
            return nodeList.item(0).getFirstChild().getTextContent();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
