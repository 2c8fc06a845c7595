/*
 * Holds the state of one download: source URL, credentials and hash, byte counts, target path and
 * last write time. DownloadFile writes it as JSON to a sidecar file and reads it back with
 * parseFromJson, and it checks isValid before creating a task or writing data.
 */
package app.archive;

import com.alibaba.fastjson.JSON;

import io.netty.util.internal.StringUtil;

import java.io.Serializable;
import java.util.Date;

public final class DownloadInfo implements Serializable {

    /**
     * Maps JSON onto the fields by name through fastjson; used by DownloadFile.load on sidecar
     * contents.
     */
    public static DownloadInfo parseFromJson(String jsonString) {
        DownloadInfo info = JSON.parseObject(jsonString, DownloadInfo.class);
        return info;
    }

    private String url;
    private long totalSize;
    private long currentSize;
    private String targetPath;
    private String username;
    private String password;
    private String hash;
    private Date lastWriteTime;

    public DownloadInfo() {
    }

    /**
     * Valid only with a non-empty URL and 0 <= currentSize <= totalSize; for example, total 100
     * with current 100 passes, while total 100 with current 101 fails.
     */
    public final boolean isValid() {
        if (!StringUtil.isNullOrEmpty(url) && totalSize >= 0 && currentSize >= 0 && totalSize >= currentSize) {
            return true;
        }
        return false;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final long getCurrentSize() {
        return currentSize;
    }

    public final void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public final String getTargetPath() {
        return targetPath;
    }

    public final void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Sets an empty string rather than null; the same holds for clearPassword and clearHash.
     */
    public final void clearUsername() {
        this.username = "";
    }

    public final void clearPassword() {
        this.password = "";
    }

    public final void clearHash() {
        this.hash = "";
    }
}
