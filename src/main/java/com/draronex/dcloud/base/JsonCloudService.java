/*
 * Base for cloud services whose replies are JSON read by fastjson into a StateResult. The mode
 * chosen at construction decides the path taken by request. Mode 0 sends through requestWithSeed,
 * where a random seed made for each call and sent in a header is used to decrypt the reply. Other
 * modes post plainly and can run the reply through StringCodec.decode. Every request method
 * returns null on an empty reply or any exception instead of throwing.
 */
package com.draronex.dcloud.base;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.result.StateResult;

import widget.StringCodec;
import app.download3.HttpDownloader;
import app.download3.TimeoutLevel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class JsonCloudService extends ServiceBase
{
	/**
	 * Fixed at construction and read by request and parseResult on each call.
	 */
	public final int mode;

	public JsonCloudService(String path, int mode)
	{
		super(path);
		this.mode = mode;
	}

	/**
	 * Both branches pass true, so the reply is always treated as encoded whatever the mode.
	 */
	public final StateResult requestEncrypted(String url, Map params, TypeReference typeReference) {
		switch (mode) {
			case 0:
				return request(url, params, typeReference, true);
			default:
				return request(url, params, typeReference, true);
		}
	}

	public final StateResult request(String url, Map params, TypeReference typeReference, boolean encoded) {
		switch (mode) {
			case 0:
				// In mode 0 the encoded flag becomes needSeed, so false sends an unseeded request
				// and parses the reply as plain text.
				return requestWithSeed(url, params, typeReference, encoded, TimeoutLevel.DEFAULT);
			default:
				StateResult result = null;
				try
				{
					HttpDownloader dl = HttpDownloader.build();
					// Unlike requestWithHeaders, this path goes through buildUrl.
					dl.url = buildUrl(url);
					dl.addParams(params);
					dl.preparePost(false);
					String body = dl.executeForString();
					if(!TextUtils.isEmpty(body))
						result = parseResult(encoded ? StringCodec.decode(body) : body, typeReference);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return result;
		}
	}

	public final StateResult requestNoHeaders(String url, Map params, TypeReference typeReference, boolean isPost, boolean needDeserialize) {
		// Null headers are passed on to addHeaders.
		return requestWithHeaders(url, params, null, typeReference, isPost, needDeserialize);
	}

	public final StateResult requestWithHeaders(String url, Map params, Map headers, TypeReference typeReference, boolean isPost, boolean needDeserialize)
	{
		try
		{
			HttpDownloader dl = HttpDownloader.build();
			// The url is used as given, not through buildUrl, so callers pass a full address.
			dl.url = url;
			dl.addParams(params);
			dl.addHeaders(headers);
			if(isPost)
				dl.preparePost(false );
			else
				dl.prepareGet();
			String body = dl.executeForString();
			if(TextUtils.isEmpty(body))
				return null;
			return parseResult(needDeserialize ? StringCodec.decode(body) : body, typeReference);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final StateResult requestWithSeed(String url, Map params, final TypeReference typeReference, boolean needSeed, TimeoutLevel level)
	{
		try
		{
			HashMap<String, String> headers = null;
			String seed = null;
			if(needSeed)
			{
				headers = new HashMap<>();
				// The seed stays local to this call and is the key used to decrypt this reply; it
				// travels encoded in the Draronex_Seed header.
				seed = StringCodec.randomSeed();
				String encSeed = StringCodec.encodeBytes(seed.getBytes(StandardCharsets.UTF_8));
				headers.put("Draronex_Seed", encSeed);
			}

			// Only this method takes a caller-chosen timeout level; the others call
			// HttpDownloader.build() without one.
			HttpDownloader dl = HttpDownloader.build(level);
			dl.url = buildUrl(url);
			dl.addHeaders(headers);
			dl.addParams(params);
			dl.preparePost(false);
			String body = dl.executeForString();
			if(TextUtils.isEmpty(body))
				return null;
			return parseResult(needSeed ? StringCodec.decryptWithSeed(body, seed) : body, typeReference);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final StateResult postBody(String url, Object body, TypeReference typeReference)
	{
		try
		{
			HttpDownloader dl = HttpDownloader.build();
			dl.url = buildUrl(url);
			// A null body leaves jsonBody untouched. The reply is parsed as plain text, without
			// any decoding.
			if(body != null)
				dl.jsonBody = body;
			dl.preparePost(true );
			String respBody = dl.executeForString();
			if(TextUtils.isEmpty(respBody))
				return null;
			return parseResult(respBody, typeReference);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final StateResult parseResult(String content, TypeReference typeReference)
	{
		switch (mode)
		{
			case 0:
				// Both modes parse the same way. Empty content gives null, and the cast throws
				// ClassCastException if typeReference does not describe a StateResult.
				return !TextUtils.isEmpty(content) ? (StateResult) JSON.parseObject(content, typeReference) : null;
			default:
				return !TextUtils.isEmpty(content) ? (StateResult) JSON.parseObject(content, typeReference) : null;
		}
	}
}
