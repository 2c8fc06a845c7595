package app.download3;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.BigDecimalUtils;
import com.draronex.diagnostic.framework.CommonUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 尝试重试的拦截器
 */
public final class RetryInterceptor implements Interceptor {
    //重试的key
    public static final String KEY_HEAD_RETRY_COUNT = "X-Retry-Count";
    //重试间隔的key
    public static final String KEY_HEAD_RETRY_INTERVALTIME = "X-Retry-IntervalTime";
    //默认重试次数
    public int retryCount = 3;
    //默认重试间隔时间
    public long retryIntervalMs = 1000;

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String retryCountStr = request.header(KEY_HEAD_RETRY_COUNT);
        String retryIntervalTimeStr = request.header(KEY_HEAD_RETRY_INTERVALTIME);
        int retryCount = this.retryCount;
        long retryIntervalMs = this.retryIntervalMs;
        //判断是否使用下发的重试次数
        if (!TextUtils.isEmpty(retryCountStr)) {
            // Header values apply to this request only; the fields keep the defaults, since the
            // shared client holds one interceptor.
            retryCount = BigDecimalUtils.creatBigDecimal(retryCountStr).intValue();
        }
        //判断是否使用下发的重试间隔时间
        if (!TextUtils.isEmpty(retryIntervalTimeStr)) {
            retryIntervalMs = (long) BigDecimalUtils.creatBigDecimal(retryIntervalTimeStr).intValue();
        }

        Response response = null;
        IOException ex = null;
        // retryCount is the total number of attempts, not extra ones. Zero or less still makes
        // one attempt.
        for (int retryNum = 0; retryNum < retryCount || retryNum == 0; retryNum++) {
            try {
                if (response != null) {
                    response.close();
                }
                response = chain.proceed(request);
                ex = null;
                // 404 returns at once. Other failing codes are retried, and the last response is
                // returned.
                if (response.isSuccessful() || response.code() == 404) {
                    // 请求成功 或者 返回码是404直接结束
                    return response;
                }
            } catch (IOException e) {
                ex = e;
            }
            // 从第二次请求起，每次失败后等待固定的重试间隔
            if (retryNum + 1 > 1) {
                CommonUtils.sleep(retryIntervalMs);
            }
        }
        // The last attempt decides the outcome: its exception, or its unsuccessful response.
        if (ex != null) {
            throw ex;
        }
        return response;
    }
}
