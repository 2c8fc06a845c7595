package app.download3;

/**
 * download() decrements retryCount in place, so reuse needs a reset.
 */
public final class DownloadRequest {
    public String url = null;//请求地址
    public String filePath = null;//文件本地保存路径
    public int retryCount = 0;//请求异常时的重试次数
    public int retryInterval;//请求异常时的重试间隔(ms)
    public int bufferSize = 0;//读写缓冲区大小
}
