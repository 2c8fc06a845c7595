package com.draronex.diagnostic.fwcom.net;

/**
 * 本地存储文件下载回调接口
 */
public interface IDownloadCallback {

    /**
     * 开始下载
     * @param totalBytes 下载字节数
     * @param offsetBytes 偏移字节数
     */
    void onDownloadStart(long totalBytes, long offsetBytes);

    /**
     * 下载进度返回
     * @param percent 当前进度的百分比
     * @param speed 下载速度
     * @param length 当前读取的大小
     */
    void onDownloadProgress(int percent, double speed, long length);

    /**
     * 下载完成
     * @param path 最终保存的文件路径
     */
    void onDownloadCompleted(String path);

    /**
     * 下载异常
     * @param e 异常信息
     */
    void onDownloadError(Exception e);

    /**
     * 下载取消
     * @param cancelType 取消类型
     */
    void onDownloadCanceled(int cancelType);

    /**
     * 是否已取消下载
     * @return true 已取消
     */
    boolean isDownloadCanceled();

    /**
     * 下载准备
     * @param path 最终保存的文件路径
     */
    void onDownloadReady(String path);
}
