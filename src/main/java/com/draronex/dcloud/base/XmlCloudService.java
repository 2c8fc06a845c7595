/*
 * Sends encrypted requests over a server session and decodes the replies. request takes the cached
 * session, or creates one through refreshSession. That method RSA-encrypts a fresh random 16-byte
 * key and stores the returned session id with that key in cachedSession. Each call gzips bodies
 * over 1024 bytes and encrypts them with the session key and a new IV. doRequest then posts them
 * with request-id, session and IV headers, checks the error header and any signature, and decodes
 * the reply with the same key and IV. An expired-session code triggers one refresh and one retry.
 */
package com.draronex.dcloud.base;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.parameter.GetSecuritySessionInfoParameter;
import com.draronex.dcloud.parameter.GetSecuritySessionInfoResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.MetaDataReader;

import app.archive.ZipUtils;
import widget.StringCodec;
import app.download3.HttpDownloader;
import app.download3.TimeoutLevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;

import okhttp3.Response;

public abstract class XmlCloudService extends ServiceBase
{
	public XmlCloudService(String path) {
		super(path);
	}

	/**
	 * All three entry points send data.toString() with the default timeout, so data must be
	 * non-null.
	 */
	public final <TResult> StateResult<TResult> postXml(String url, Object data, TypeReference<StateResult<TResult>> typeReference) {
		return request(url, data, typeReference, TimeoutLevel.DEFAULT);
	}

	public final <TResult> StateResult<TResult> requestEncrypted(String url, Object data, TypeReference<StateResult<TResult>> typeReference) {
		return request(url, data, typeReference, TimeoutLevel.DEFAULT);
	}

	public final <TResult> StateResult<TResult> requestXml(String url, String data, TypeReference<StateResult<TResult>> typeReference) {
		return request(url, data, typeReference, TimeoutLevel.DEFAULT);
	}

	public final <TResult> StateResult<TResult> request(String url, Object data, TypeReference<StateResult<TResult>> typeReference, TimeoutLevel timeoutLevel)
	{
		// When getCachedSession gives null, a new session is fetched before anything is sent.
		SessionInfo session = getCachedSession();
		if(session == null)
		{
			session = refreshSession();
		}

		if(session != null)
		{
			String sessionIv = StringCodec.randomIv();
			byte[] content = data.toString().getBytes(StandardCharsets.UTF_8);
			// 不大于1K字节不进行压缩，因为数据太小，压缩反而会变大
			boolean compressOnFly = content.length > 1024;
			// If compression throws, content stays uncompressed and contentEncoding stays empty,
			// so no encoding header is sent.
			String contentEncoding = "";
			if (compressOnFly)
			{
				try
				{
					content = ZipUtils.compress(content);
					contentEncoding = "gzip";
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The session's userName field carries the random key made in refreshSession, so this
			// encrypts with the key the server received there.
			String parameter = StringCodec.encrypt(content, session.userName, sessionIv);
			StateResult<TResult> result = doRequest(url, parameter, typeReference, session, sessionIv, timeoutLevel, contentEncoding);
			// 100108: 会话已过期
			boolean isExpired = result != null && result.code == 100108;
			if (isExpired)
			{
				Log.d(className, "session expired, refreshing and retrying...");
				// Clearing cachedSession keeps the expired session from being reused. The retry
				// reuses the already compressed content with a fresh IV and the new key. It
				// happens only once, and its result is returned even if it fails again.
				cachedSession = null;
				session = refreshSession();
				if (session != null)
				{
					sessionIv = StringCodec.randomIv();
					parameter = StringCodec.encrypt(content, session.userName, sessionIv);
					result = doRequest(url, parameter, typeReference, session, sessionIv, timeoutLevel, contentEncoding);
					return result;
				}
				Log.e(className, "http error->refresh  session error!!!");
				return null;
			}
			else
				return result;
		}

		Log.e(className, "http error->no valid session!!!");
		return null;
	}

	public final <TResult> StateResult<TResult> doRequest(String path, String content, TypeReference<StateResult<TResult>> typeReference, SessionInfo sessionInfo, String sessionIv, TimeoutLevel timeoutLevel, String contentEncoding)
	{
		// Empty content returns null without a network call.
		if(TextUtils.isEmpty(content))
			return null;

		// The request id is sent in a header and also placed before the response text when
		// checking the signature.
		String requestID = UUID.randomUUID().toString();

		HashMap<String, String> headers = new HashMap<>();
		headers.put("XT-Request-Id", requestID);
		headers.put("XT-Session-Id", sessionInfo.sessionId);
		headers.put("XT-Session-Iv", sessionIv);
		if(!TextUtils.isEmpty(contentEncoding))
		{
			headers.put("XT-Content-Encoding", contentEncoding);
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("parameters", content);
		Response response = null;
		try
		{
			HttpDownloader httpDownloader = HttpDownloader.build(timeoutLevel);
			httpDownloader.url = buildUrl(path);
			httpDownloader.addHeaders(headers);
			httpDownloader.addParams(params);
			httpDownloader.preparePost(false );
			response = httpDownloader.executeForResponse();
			if(response == null)
			{
				Log.e(className, "http error->no response!!!");
				return new StateResult<>(20001);
			}
			// A non-successful HTTP status yields an empty body, which the next check turns into a
			// StateResult with code 20001.
			String body = response.isSuccessful() ? response.body().string() : "";
			String serverSign = response.headers().get("XT-Sign");
			String errorCode = response.headers().get("XT-Error-Code");
			String contentCode = response.headers().get("XT-Content-Encoding");
			if(TextUtils.isEmpty(body))
			{
				Log.e(className, "http error->no response!!!");
				return new StateResult<>(20001);
			}
			// Any XT-Error-Code other than "0" becomes the result code directly. A non-numeric
			// value throws, is caught below, and the method returns null.
			if(!TextUtils.isEmpty(errorCode) && !"0".equals(errorCode))
				return new StateResult<>(Integer.parseInt(errorCode));
			String responseString = parseXmlString(body);
			// The signature is checked only when the XT-Sign header is present, and covers
			// requestID followed by the extracted response text.
			if(!TextUtils.isEmpty(serverSign) && !StringCodec.verifySign(requestID + responseString, serverSign))
			{
				Log.e(className, "http error->verify sign error!!!");
				return new StateResult<>(20001);
			}

			if(TextUtils.isEmpty(responseString))
				return null;
			// Decoding uses the same key and IV as the request, plus the reply's
			// XT-Content-Encoding value.
			return requestAndParse(responseString, sessionInfo.userName, sessionIv, typeReference, contentCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			// The response is closed on every path, including after an exception.
			CommonUtils.closeObject(response);
		}
		return null;
	}

	public final SessionInfo refreshSession()
	{
		// The lock is on the class, so refreshes from every instance and thread run one at a time.
		synchronized (XmlCloudService.class)
		{
			byte[] aesKey = new byte[16];
			SecureRandom secureRandom = new SecureRandom();
			secureRandom.nextBytes(aesKey);
			// The encoded random key is both sent to the server as aesPassword and kept as the
			// session's userName for later encryption.
			String userKey = StringCodec.encodeBytes(aesKey);
			StateResult<GetSecuritySessionInfoResult> sessionInfoResult = getSecuritySessionInfo(userKey);
			if(sessionInfoResult != null && sessionInfoResult.isSuccess() && sessionInfoResult.data != null)
			{
				String sessionId = sessionInfoResult.data.sessionId;
				// remainingExpirationTime is in seconds. E.g. 3600 gives 3,600,000 ms, and after
				// the 300,000 ms margin the session counts as valid for 3,300,000 ms (55 minutes).
				long timeMs = sessionInfoResult.data.remainingExpirationTime * 1000L;
				if(cachedSession == null)
				{
					// An existing session object is updated in place rather than replaced.
					cachedSession = new SessionInfo();
				}
				cachedSession.sessionId = sessionId;
				cachedSession.userName = userKey;
				// 提前5分钟视为过期
				cachedSession.expireTime = System.currentTimeMillis() + timeMs - 300000L;
				return getCachedSession();
			}
			else
			{
				Log.e(className, "Failed to get session");
				return null;
			}
		}
	}

	public final StateResult<GetSecuritySessionInfoResult> getSecuritySessionInfo(String aesPassword)
	{
		String sessionIv = StringCodec.randomIv();
		String requestID = UUID.randomUUID().toString();
		GetSecuritySessionInfoParameter getSecuritySessionInfoParameter = new GetSecuritySessionInfoParameter();
		getSecuritySessionInfoParameter.cpuId = DeviceInfo.getAndroidID();
		// nextInt(900000) gives 0 to 899999, so random always has six digits, 100000 to 999999.
		getSecuritySessionInfoParameter.random = new Random().nextInt(900000) + 100000;
		getSecuritySessionInfoParameter.aesPassword = aesPassword;
		String parametersJson = getSecuritySessionInfoParameter.toString();
		String paramsEnc = null;
		try
		{
			// The RSA public key is read Base64-encoded in X.509 form from app metadata. The JSON
			// parameters are encrypted with it and Base64-encoded without line breaks.
			byte[] key = Base64.decode(MetaDataReader.getString("CLDRK"), Base64.NO_WRAP);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			String cannonicalName = "RSA/ECB/PKCS1Padding";
			Cipher cipher = Cipher.getInstance(cannonicalName);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			paramsEnc = Base64.encodeToString(cipher.doFinal(parametersJson.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HashMap<String, String> headers = new HashMap<>();
		headers.put("XT-Session-Iv", sessionIv);
		headers.put("XT-Key-Code", "Key01");
		headers.put("XT-Request-Id", requestID);
		HashMap<String, String> params = new HashMap<>();
		params.put("parameters", paramsEnc);
		try
		{
			// The session request goes to getSessionInfoUrl rather than through buildUrl, with its
			// own IV and request id headers.
			String sessionInfoUrl = getSessionInfoUrl();
			HttpDownloader httpDownloader = HttpDownloader.build(TimeoutLevel.DEFAULT);
			httpDownloader.url = sessionInfoUrl;
			httpDownloader.addHeaders(headers);
			httpDownloader.addParams(params);
			httpDownloader.preparePost(false );
			String responseString = httpDownloader.executeForString();
			// An empty reply gives code 20001, while an exception or empty extracted text ends in
			// null.
			if(TextUtils.isEmpty(responseString))
				return new StateResult<>(20001);

			responseString = parseXmlString(responseString);
			// The reply is decrypted with the key and IV generated for this call, with no content
			// encoding.
			if(!TextUtils.isEmpty(responseString))
				return requestAndParse(responseString, aesPassword, sessionIv, new TypeReference<StateResult<GetSecuritySessionInfoResult>>(){}, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
