package com.draronex.diagnostic.fwcom.servicedriver.download;

import android.os.Build;

import java.util.UUID;

/**
 * One download record of the CDN download log (table download_log), reported to the cloud by
 * DownloadLogReporter. A new record starts in DOWN_STATE_CREATE with its begin time set.
 */
public class DownloadLog {
    public String Guid = UUID.randomUUID().toString();
    public int ResType;
    public String ResCode;
    public String OSVersion = Build.VERSION.RELEASE;
    public String AppVersion;
    public String DownloadUrl;
    public String LastDownloadUrl;
    public long DownloadSize;
    public long DownloadIndex;
    public long FileSize;
    public int Result = -1;
    public int ResultCode;
    public String ResultMsg;
    public long DownloadBegin = System.currentTimeMillis();
    public long DownloadEnd;
    public long DownloadSpeed;
    public String FilePath;
    public int SyncState;
    public boolean isPost;
    public com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState DownloadState =
            com.draronex.diagnostic.fwcom.servicedriver.download.DownloadState.DOWN_STATE_CREATE;
}
