/*
 * Downloads a URL to a local file with resume support, reporting readiness, start, progress,
 * completion, cancellation and errors through a DownloadCallbackAdapter. download first measures
 * the remote size with fetchContentLength and compares it with the bytes already on disk. It then
 * sends a ranged GET and hands the call to writeBody, which streams the body into the file from
 * the resume offset. Every request goes through one OkHttpClient held by the singleton, configured
 * with 90-second timeouts, no proxy, OkHttp's own connection retry turned off and a
 * RetryInterceptor added. On most failures download may call itself again after a pause, using up
 * the request's retryCount.
 */
package app.download3;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import diag.log.DiagLog;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class DownloadManager {

    //请求连接超时时长
    public static final int CONNECT_TIMEOUT = 90;
    //请求读取超时时长
    public static final int READ_TIMEOUT = 90;
    //请求写入超时时长
    public static final int WRITE_TIMEOUT = 90;
    //返回数据类型
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    //下载使用
    public OkHttpClient mClient;

    /**
     * Builds the client that every request uses: timeouts from the constants, retries left to
     * RetryInterceptor instead of OkHttp's connection retry, and direct connections that ignore
     * any proxy setting.
     */
    public DownloadManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        builder.addInterceptor(new RetryInterceptor());//添加重试拦截器
        builder.retryOnConnectionFailure(false);//禁止系统进行失败自动重试
        builder.proxy(Proxy.NO_PROXY);
        mClient = builder.build();

    }

    /**
     * The url only feeds the log line, so every caller gets the same singleton client whatever URL
     * it passes.
     */
    public static OkHttpClient build(final String url) {
        DiagLog.i("%s download request: %s", "OkHttpUtil", url);
        OkHttpClient client = DownloadManager.getInstance().mClient;
        return client;
    }


    /**
     * 获取单例对象
     *
     * @return {@link DownloadManager}
     */
    public static DownloadManager getInstance() {
        // Holder idiom: the JVM initializes InstanceHolder on first access, so the instance is
        // built once, on demand, without explicit locking.
        return DownloadManager.InstanceHolder.instance;
    }

    /**
     * Starts or resumes a download, using the existing file's length as the resume point. For
     * example, with 4000 bytes on disk and a remote size of 10000, it calls onDownloadStart(10000,
     * 4000) and requests bytes=4000-. Retries re-enter this method, so onDownloadReady fires again
     * and the file length is read afresh on each attempt.
     */
    public final void download(DownloadRequest request, DownloadCallbackAdapter callback) {
        File file = new File(request.filePath);
        long fileTotalSize = 0L;
        if (file.exists()) {
            //获取已存在文件的大小，即已下载的大小
            fileTotalSize = file.length();
        }
        if (callback != null) {
            callback.onDownloadReady(request.filePath);
        }
        String url = request.url;
        try {
            long contentLength = fetchContentLength(url, callback);
            // A zero or unknown remote size cannot be compared with the local file, so the
            // download stops here with code 500001.
            if (contentLength <= 0) {
                if (callback != null) {
                    callback.onDownloadError(new DownloadException(500001,
                            "error:content length is zero."));
                }
                return;
            }
            // Only exact size equality counts as finished; the file's contents are not checked.
            if (contentLength == fileTotalSize) {
                if (callback != null) {
                    //如果已下载好的文件已经是完整的直接返回文件路径
                    callback.onDownloadCompleted(request.filePath);
                }
                return;
            }
            if (callback != null) {
                callback.onDownloadStart(contentLength, fileTotalSize);
            }
            //设置带有Range的header用于表明从何处开始下载
            Request.Builder builder = new Request.Builder();
            builder.url(request.url);
            // Open-ended range starting at the first missing byte; a server that ignores it
            // answers 200, and writeBody then rewrites the file from offset 0.
            builder.addHeader("RANGE", "bytes=" + fileTotalSize + "-");
            Request newRequest = builder.build();
            DiagLog.ii("%s download range...%d", "OkHttpUtil", fileTotalSize);
            //请求下载文件
            mClient = build(url);
            Call call = mClient.newCall(newRequest);
            writeBody(call, file, fileTotalSize, contentLength, request.bufferSize, callback);
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onDownloadCanceled(callback.lastPercent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unresolved host or a file-not-found failure is treated as having no network, and
            // it blocks any retry.
            boolean onNetException = (e instanceof UnknownHostException) || (e instanceof FileNotFoundException);//无网络异常
            boolean enfopy = false;
            // ENOSPC from the OS, carried as the cause, marks a full disk, where a retry would
            // fail the same way.
            if (e.getCause() instanceof ErrnoException) {
                if (((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
                    enfopy = true; //磁盘空间不足
                }
            }
            // Retries only while attempts remain, the failure is neither network loss nor a full
            // disk, the device is interactive and a network is connected. Each retry uses one
            // count, so retryCount 2 allows at most two more calls.
            if ((request.retryCount > 0) && !onNetException && !enfopy && DeviceInfo.isInteractive()
                    && NetworkUtils.isNetworkConnected(AppContext.getContext())) {
                //重试次数大于0且从其他异常退出
                request.retryCount--;
                Log.d("OkHttpUtil", "retry download file, retry number is " + request.retryCount);
                // Waits retryInterval milliseconds before the recursive call; each retry adds one
                // level to the call stack.
                CommonUtils.sleep(request.retryInterval);
                //递归调用下载方法
                download(request, callback);
            } else {
                if (callback != null) {
                    //直接返回客户端回调信息
                    int errorCode = 400001;
                    // Error codes: 300001 for a full disk, 400002 for an unresolved host, and
                    // 400001 for everything else, including failures after the retries run out.
                    if (enfopy) {
                        //磁盘空间不足
                        errorCode = 300001;
                    } else if (e instanceof UnknownHostException) {
                        //无法解析主机
                        errorCode = 400002;
                    }
                    callback.onDownloadError(new DownloadException(errorCode, e.getMessage()));
                }
            }
        }
    }

    /**
     * 核心工具方法，写文件到本地,写文件的进度有写文件的进度回调接口,
     *
     * @param call         OKHttp的call对象
     * @param file         写入文件
     * @param start        文件开始位置
     * @param contentLength 下载内容总长度
     * @param buffersize   读写缓冲区大小(限制在1024到8192之间)
     * @param callback     下载回调接口
     * @throws IOException 请求或写文件失败时抛出
     */
    public final void writeBody(Call call, File file, final long start, final long contentLength, final int buffersize,
                           final DownloadCallbackAdapter callback) throws IOException {
        // try-with-resources closes the response on every path. Only a successful response is
        // written; any other response goes to onDownloadError.
        try (Response response = call.execute()) {
            if (null != response && response.isSuccessful()) {
                ResponseBody body = response.body();
                // A 200 reply ignores the range and carries the full body, so it is written from 0.
                long offset = response.code() == 206 ? start : 0L;
                // st counts only the bytes of this response, so the reported rate and byte count
                // leave out the resumed part.
                long st = 0;
                long startTime = System.currentTimeMillis();
                long endTime = 0;
                // Clamps the buffer to 1024..8192 bytes: a bufferSize of 0 gives 1024, and 65536
                // gives 8192.
                int bufferSize = Math.min(Math.max(buffersize, 1024), 8192);
                byte[] buffer = new byte[bufferSize];
                try (InputStream is = body.byteStream(); RandomAccessFile fos = new RandomAccessFile(file, "rw");) {
                    // Truncating to the offset drops any bytes past the resume point, or the whole
                    // file after a 200 reply, before writing continues from that position.
                    fos.setLength(offset);
                    fos.seek(offset);
                    while (true) {
                        int len = is.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        st = st + (long) len;
                        fos.write(buffer, 0, len);
                        endTime = System.currentTimeMillis();
                        //计算平均下载速度
                        double rate = calculateAverageDownloadRate(startTime, endTime, st);
                        //计算进度
                        BigDecimal bigDecimal1 = new BigDecimal(offset + st);
                        // The percentage includes the resumed bytes: 4000 on disk plus 3000 read
                        // out of 10000 gives 0.7000, then 70. Scale 4 keeps two decimals of the
                        // percentage until intValue truncates them.
                        BigDecimal bigDecimal2 = new BigDecimal(contentLength);
                        BigDecimal bigDecimal3 = BigDecimal.ZERO;
                        // A non-positive total leaves the progress at 0 instead of dividing by
                        // zero.
                        if (bigDecimal2.compareTo(bigDecimal3) > 0) {
                            bigDecimal3 = bigDecimal1.divide(bigDecimal2, 4, RoundingMode.HALF_UP)
                                    .multiply(new BigDecimal(100));
                        }


                        int lastPercentage = bigDecimal3.intValue();
                        if (callback != null) {
                            callback.onDownloadProgress(lastPercentage, rate, st);
                            // Cancellation is checked after each chunk, so it takes effect only
                            // once a read returns; the partial file is kept, so a later call
                            // resumes from its length.
                            if (callback.isDownloadCanceled()) {
                                callback.onDownloadCanceled(lastPercentage);
                                return;
                            }
                        }
                    }
                    // Reached only when the stream reports end of data, so completion is never
                    // signalled after a cancel.
                    String absolutePath = file.getAbsolutePath();
                    if (callback != null) {
                        callback.onDownloadCompleted(absolutePath);
                    }
                }
            } else {
                callback.onDownloadError(new Exception("Response is not successful"));
            }
        }
    }

    /**
     * get download file length
     *
     * @param url      请求地址
     * @param callback 文件下载回调接口
     */
    public final long fetchContentLength(String url, DownloadCallbackAdapter callback) throws IOException {
        // Gets the remote size from a HEAD request's Content-Length when the host allows HEAD.
        // Otherwise it sends a GET and uses the body length, or, when that length is unknown, the
        // size after buffering the whole body. Returns 0 after reporting a 404, and logs then
        // rethrows any IOException.
        try {
            Response response = null;
            long lenEstimation = 0;
            try {
                //获取链接
                mClient = build(url);
                //部分服务器域名禁止HEAD请求，需要判断域名是否禁止HEAD请求
                Pattern hostPattern = Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com");
                Matcher matcher = hostPattern.matcher(url);
                // A match marks a host that rejects HEAD, so the HEAD attempt is skipped.
                boolean bNotSupportHead = matcher.find();
                if (!bNotSupportHead) {
                    DiagLog.v("%s download request support HEAD...", "OkHttpUtil");
                    try {
                        //构建请求报文
                        Request request = new Request.Builder().url(url).head().build();
                        Call call = mClient.newCall(request);
                        response = call.execute();
                        if (null != response && response.isSuccessful()) {
                            String string = response.header("Content-Length");
                            if (string != null) {
                                lenEstimation = Long.parseLong(string);
                            }
                        }
                        // A missing, zero or unparsable header falls through to the GET below; the
                        // catch swallows parse and request errors.
                        if (lenEstimation > 0) {
                            return lenEstimation;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DiagLog.v("%s download request not support HEAD...", "OkHttpUtil");
                }
                // Releases any HEAD response before the variable is reused for the GET.
                CommonUtils.close(response);
                //构建请求报文
                Request request = new Request.Builder().url(url).build();
                Call call = mClient.newCall(request);
                response = call.execute();
                // Only a 404 ends the lookup early; other unsuccessful codes still have their body
                // length measured.
                if (response != null && response.code() == 404) {
                    String errormsg = response.message();
                    response.close();
                    if (callback != null) {
                        callback.onDownloadError(new DownloadException(response.code(), errormsg));
                    }
                    return lenEstimation;
                }
                ResponseBody responseBody = response.body();
                lenEstimation = responseBody.contentLength();
                // -1 means the server sent no length. request(Long.MAX_VALUE) reads until the body
                // ends, so the buffer size is the real length, but the whole body is held in
                // memory.
                if (lenEstimation == -1) {
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();
                    lenEstimation = buffer.size();
                }
            } finally {
                try {
                    CommonUtils.close(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return lenEstimation;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 计算平均下载速度
     */
    public static double calculateAverageDownloadRate(long startTime, long endTime, long downloadedLength) {
        // 计算时间差（毫秒）
        if (endTime <= startTime || downloadedLength < 0) {
            // Reads within the same millisecond land here, so early progress calls may report a
            // rate of 0. Otherwise, for example, 3000 bytes over 1500 ms gives 2000 bytes per
            // second.
            return 0.0; // 无效输入，返回速率0
        }
        // 计算时间差（秒）
        double timeSeconds = (endTime - startTime) / 1000.0;
        // 避免除零错误
        if (timeSeconds == 0) {
            return 0.0; // 下载时间为零时，返回速度0
        }
        // 计算下载速度（字节/秒）
        return downloadedLength / timeSeconds;
    }

    /**
     * Copies a whole response body into fileName with a 1 KB buffer, overwriting the file. Returns
     * true only if the copy finishes; any error is logged and gives false, and both streams are
     * closed in finally.
     */
    public final boolean saveToFile(String fileName, Response response) {
        InputStream is = response.body().byteStream();
        File file = new File(fileName);
        byte[] buf = new byte[1024];
        int len = 0;
        FileOutputStream fos = null;
        boolean bRet = false;
        try {
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            bRet = true;
            // 下载完成
            DiagLog.ii("%s download successful...", "OkHttpUtil");
        } catch (Exception e) {
            DiagLog.ee("%s download error, %s...", "OkHttpUtil", e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * 单例模式
     */
    public static final class InstanceHolder {
        public static final DownloadManager instance = new DownloadManager();
    }

}
