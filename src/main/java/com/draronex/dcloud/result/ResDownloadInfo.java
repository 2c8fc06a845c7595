/*
 * Download entry response carrying a name, a code and a download address.
 */
package com.draronex.dcloud.result;

public class ResDownloadInfo extends BaseResult {
    public String name;

    public String code;

    /**
     * 下载地址
     */
    public String url;

}
