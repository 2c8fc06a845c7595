/*
 * Wraps OkHttp for synchronous GET, form or JSON POST, multipart upload and file download with
 * progress callbacks. Callers fill url and the params, headers and files maps, directly or through
 * the add methods. They then call prepareGet or preparePost to set requestBuilder, and then
 * executeForString or executeForResponse, which add the headers and run the call. postMultipart
 * and downloadFile build and run their own requests in one step. Clients are shared by every
 * instance through the static clientCache, one per TimeoutLevel type. Each prepare or one-step
 * call replaces requestBuilder, so an instance holds only its latest request.
 */
package app.download3;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.framework.CommonUtils;

import app.archive.FileUtils;
import diag.log.DiagLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp3 封裝
 */

public final class HttpDownloader {
    /** 服務器地址 */
    public String url;
    /** 超時時間 */
    public TimeoutLevel config;

    /** 普通參數 */
    public LinkedHashMap<String, String> params;
    /** 請求頭 */

    public LinkedHashMap<String, String> headers;
    /** 上傳文件 */
    public LinkedHashMap<String, String> files;
    /**
     * Serialized with JSON.toJSONString as the body in JSON mode of preparePost, but only when
     * params is null, since params take precedence.
     */
    public Object jsonBody;

    /**
     * Set by prepareGet, preparePost, postMultipart and downloadFile, and read by executeForString
     * and executeForResponse. One of the prepare methods must run before either execute method.
     */
    public Request.Builder requestBuilder;
    /** OkHttp 請求客戶端緩存 */
    public static final HashMap<Object, OkHttpClient> clientCache = new HashMap<>();

    /**
     * Sets config before touching the cache because createClient reads config.timeout. If no
     * client exists yet for this type, one without connection-failure retries is cached; otherwise
     * the existing client is reused whatever its retry setting.
     */
    public HttpDownloader(TimeoutLevel timeout) {
        config = timeout;
        synchronized (clientCache) {
            if (clientCache.get(timeout.type) == null) {
                clientCache.put(timeout.type, createClient(false));
            }
        }
    }

    /**
     * Like the one-argument constructor, but when no client exists for the type, the client it
     * caches has retryOnConnectionFailure enabled. A client already cached for the type is used as
     * is.
     */
    public HttpDownloader(TimeoutLevel timeout, boolean retryOnConnectionFailure) {
        config = timeout;
        synchronized (clientCache) {
            if (clientCache.get(timeout.type) == null) {
                clientCache.put(timeout.type, createClient(true));
            }
        }
    }

    public static HttpDownloader build() {
        return new HttpDownloader(TimeoutLevel.DEFAULT);
    }

    public static HttpDownloader build(TimeoutLevel timeoutMillis) {
        return new HttpDownloader(timeoutMillis);
    }

    /**
     * Uses the T90S level through the retrying-client constructor; a client cached earlier for
     * that type still wins.
     */
    public static HttpDownloader build4Up() {
        return new HttpDownloader(TimeoutLevel.T90S, true);
    }

    // 計算平均下載速率
    public static double calculateAverageDownloadRate(long startTime, long endTime, long downloadSize) {
        if (endTime <= startTime || downloadSize < 0) {
            return 0; // 如果時間無效或文件大小為負，則返回 0 作為平均下載速率
        }
        double elapsedTimeSeconds = (endTime - startTime) / 1000.0; // 計算時間差 (秒)
        if (elapsedTimeSeconds == 0) {
            return 0; // 防止除以 0
        }
        // Example: startTime 1000, endTime 3000 and 4096 bytes give 2.0 s and a rate of 2048.0
        // bytes per second.
        return downloadSize / elapsedTimeSeconds; // 返回以字節/秒為單位的平均速率
    }

    /**
     * Builds a GET whose URL is url plus a query string of UTF-8 URL-encoded params in insertion
     * order, skipping null values. Headers are added later by the execute methods.
     */
    public final HttpDownloader prepareGet() {
        requestBuilder = new Request.Builder().get();
        StringBuilder urlBuilder = new StringBuilder(url);
        if (params != null) {
            urlBuilder.append("?");
            try {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    urlBuilder.append(URLEncoder.encode(e.getKey(), "utf-8")).append("=").append(URLEncoder.encode(e.getValue(), "utf-8")).append("&");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Drops the trailing '&', or the lone '?' when params is empty or every value is null.
            // For example, {a=1, b=null} gives url?a=1& and then url?a=1.
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        requestBuilder.url(urlBuilder.toString());
        return this;
    }

    /**
     * JSON mode sends params if set, else jsonBody, else an empty string, as application/json.
     * Form mode sends non-null params as url-encoded fields. The URL is url as is, with no query
     * string.
     */
    public final HttpDownloader preparePost(boolean isJson) {

        RequestBody body;
        if (isJson) {
            body = RequestBody.create(params != null || jsonBody != null ? JSON.toJSONString(params != null ? params : jsonBody) : "", MediaType.parse("application/json; charset=utf-8"));
        } else {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry != null) {
                        if (entry.getValue() != null) {
                            formBodyBuilder.add(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            body = formBodyBuilder.build();
        }
        requestBuilder = new Request.Builder().post(body).url(url);
        return this;
    }
    /**
     * Builds and sends a multipart form POST at once. Non-null params become text parts, and each
     * files entry maps a field name to a local path whose file is attached with a content type
     * guessed from its name, or none if unknown. Paths that do not exist are skipped silently.
     * Returns the body text, or an empty string on failure.
     */
    public final String postMultipart(){
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        //1.添加常规参数
        Map<String,String> requestParams = params;
        if(requestParams != null && requestParams.size() > 0){
            for(Map.Entry<String,String> entry:params.entrySet()){
                if(entry != null) {
                    if(entry.getValue()!=null)
                        multiBuilder.addFormDataPart(entry.getKey(),entry.getValue());
                }
            }
        }
        //2.添加文件
        Map<String,String> fileParams = files;
        if(fileParams != null && fileParams.size() > 0){
            Iterator iterator = fileParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                String url = entry.getValue();
                File file = new File(url);
                if(!file.exists())
                    continue;
                // The local url here is the file path. Its last '/' segment serves only to look up
                // the content type, while the part's file name comes from File.getName.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
                RequestBody fileBody = RequestBody.create(file,
                                                          contentType == null ? null : MediaType.parse(contentType));
                multiBuilder.addFormDataPart(entry.getKey(), file.getName(), fileBody);
            }

        }

         // The loop's local url is out of scope here, so this is the url field.
         requestBuilder = new Request.Builder().url(url).post(multiBuilder.build());//构造post请求
        return executeForString();
    }

    /**
     * Downloads url, with params as a query string, into savePath, naming the file after the URL's
     * last path segment. Bytes go to a .temp file that is renamed only after the whole stream is
     * read, so a partial download never takes the final name. Returns true on success. On an
     * exception it retries once after 50 ms when retryOnError is set, passing false, so there are
     * at most two attempts.
     */
    public final boolean downloadFile(String savePath, DownloadCallbackAdapter callback, boolean retryOnError) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        // head() then get() leaves the method as GET, since each call replaces the one before.
        requestBuilder = new Request.Builder().head().get();
        StringBuilder urlBuilder = new StringBuilder(url);
        if (params != null) {
            urlBuilder.append("?");
            try {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    urlBuilder.append(URLEncoder.encode(e.getKey(), "utf-8")).append("=").append(URLEncoder.encode(e.getValue(), "utf-8")).append("&");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        requestBuilder.url(urlBuilder.toString());

        applyHeaders(requestBuilder);
        try (Response response = getClient().newCall(requestBuilder.build()).execute()) {
            if (response.isSuccessful()) {
                FileUtils.createDir(savePath);
                String saveFile = savePath + (savePath.endsWith("/") ? "" : "/") + url.substring(url.lastIndexOf("/") + 1);
                // 文件暂时保存
                String tempSaveFile = saveFile + ".temp";

                ResponseBody body = response.body();

                // OkHttp reports -1 when the length is unknown, which keeps progress at its last
                // value below.
                long contentLength = response.body().contentLength();
                if (body != null) {
                    inputStream = body.byteStream();
                    fileOutputStream = new FileOutputStream(tempSaveFile);

                    byte[] buffer = new byte[8192];
                    int read;
                    long total = 0;
                    // 進度
                    int saveProgress;
                    // 上一次進度
                    int lastProgress = 0;
                    long startTime = System.currentTimeMillis();
                    double averageDownloadRate;
                    while ((read = inputStream.read(buffer)) != -1) {

                        fileOutputStream.write(buffer, 0, read);

                        total += read;
                        // Percent of bytes received; for example, 4096 of 8192 gives 50. With an
                        // unknown length it stays at lastProgress, which is 0, so no progress
                        // callbacks fire.
                        saveProgress = contentLength > 0 ? (int) ((total * 1f / contentLength) * 100) : lastProgress;
                        averageDownloadRate = calculateAverageDownloadRate(startTime, System.currentTimeMillis(), total);
                        // Fires only when the whole percent changes, so there are at most 100
                        // calls however many buffers are read.
                        if (callback != null && lastProgress != saveProgress) {
                            callback.onDownloadProgress(saveProgress, averageDownloadRate, total);
                            lastProgress = saveProgress;
                        }
                    }
                    fileOutputStream.flush();

                    FileUtils.renameFile(tempSaveFile, saveFile, true);

                    // Completion is reported only after the rename, with the final path rather
                    // than the temp path.
                    if (callback != null) {
                        callback.onDownloadCompleted(saveFile);
                    }

                    return true;
                }
            }
            // Reached for a non-2xx status or a null body. No retry happens in this case, and the
            // method returns false after the finally block.
            if (callback != null) {
                callback.onDownloadError(new Exception("Response Error : " + response.code()));
            }
        } catch (Exception e) {

            e.printStackTrace();
            // The error is reported before any retry, so a callback may see onDownloadError and
            // then onDownloadCompleted from the second attempt.
            if (callback != null) {
                callback.onDownloadError(e);
            }
            if (retryOnError) {
                // 睡眠一小段時間再重試
                CommonUtils.sleep(50L);
                DiagLog.dd("Download error, retrying...");
                // This attempt's response is already closed by try-with-resources, but its streams
                // are closed by the finally block only after the retry returns.
                return downloadFile(savePath, callback, false);
            }
            return false;
        } finally {
            // Close failures are ignored so they do not change the result already chosen.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Params live in a LinkedHashMap, so query and form fields keep insertion order, and putting
     * an existing key replaces its value in place. Null values are stored but skipped when
     * requests are built.
     */
    public final HttpDownloader addParam(String key, String value) {
        if (params == null) {
            params = new LinkedHashMap<>(16);
        }
        params.put(key, value);
        return this;
    }

    /**
     * A null map is ignored; entries are copied in, overwriting values for existing keys.
     */
    public final HttpDownloader addParams(Map<String, String> params) {
        if (params == null) {
            return this;
        }
        if (this.params == null) {
            this.params = new LinkedHashMap<>(16);
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            this.params.put(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Same insertion-order and null-value rules as params; the headers are applied by
     * applyHeaders.
     */
    public final HttpDownloader addHeader(String key, String value) {
        if (headers == null) {
            headers = new LinkedHashMap<>(16);
        }
        headers.put(key, value);
        return this;
    }

    public final HttpDownloader addHeaders(Map<String, String> headers) {
        if (headers == null) {
            return this;
        }
        if (this.headers == null) {
            this.headers = new LinkedHashMap<>(16);
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            this.headers.put(e.getKey(), e.getValue());
        }
        return this;
    }

    /**
     * Each entry maps a form field name to a local file path; only postMultipart reads these.
     */
    public final HttpDownloader addFiles(Map<String, String> files) {
        if (files == null) {
            return this;
        }
        if (this.files == null) {
            this.files = new LinkedHashMap<>(16);
        }
        for (Map.Entry<String, String> e : files.entrySet()) {
            this.files.put(e.getKey(), e.getValue());
        }
        return this;
    }

    public final OkHttpClient createClient(boolean retryOnConnectionFailure) {
        // config.timeout is used in seconds for connect, write and read alike, so config must be
        // set before this runs.
        OkHttpClient.Builder mBuilder = new OkHttpClient.Builder().connectTimeout(config.timeout, TimeUnit.SECONDS).writeTimeout(config.timeout, TimeUnit.SECONDS).readTimeout(config.timeout, TimeUnit.SECONDS).retryOnConnectionFailure(retryOnConnectionFailure);
        // NO_PROXY makes the client connect directly and ignore any system proxy settings.
        mBuilder.proxy(Proxy.NO_PROXY);
        return mBuilder.build();
    }

    /**
     * Looks up the shared client for this instance's type, creating and caching a non-retrying one
     * if none is present.
     */
    public final OkHttpClient getClient() {
        synchronized (clientCache) {
            OkHttpClient client = clientCache.get(config.type);
            if (client == null) {
                client = createClient(false);
                clientCache.put(config.type, client);
            }
            return client;
        }
    }

    /**
     * 添加請求頭。
     */
    public final void applyHeaders(Request.Builder builder) {
        // Uses addHeader, so calling this again on the same builder adds the headers a second
        // time; null values are skipped. An exception stops the loop and leaves the remaining
        // headers off the request.
        try {
            if (headers == null) {
                return;
            }
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 同步執行請求並返回字符串。
     */
    public final String executeForString() {
        // Returns the body text only for a 2xx status. A failed status and an IOException both
        // yield an empty string, so callers cannot tell them from an empty body.
        applyHeaders(requestBuilder);
        try (Response execute = getClient().newCall(requestBuilder.build()).execute()) {
            if (execute.isSuccessful()) {
                return execute.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 同步執行請求並返回 Response。
     */
    public final Response executeForResponse() {
        // The caller owns the returned Response, including non-2xx ones, and must close it; an
        // IOException yields null.
        applyHeaders(requestBuilder);
        try {
            return getClient().newCall(requestBuilder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
