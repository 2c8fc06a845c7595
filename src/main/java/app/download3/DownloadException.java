/*
 * Checked exception that pairs a message with an integer error code, read through getCode; the
 * constants name codes for low disk space, a dropped client connection, network loss or timeout,
 * and content length errors.
 */
package app.download3;

public final class DownloadException extends Exception {
    /** 磁碟空間不足 */
    public static final int ERROR_CODE_DISK_SPACE_INSUFFICIENT = 300001;

    /** 客戶端連接中斷 */
    public static final int ERROR_CODE_CLIENT_CONNECTION_DROPPED = 300002;

    /** 網路未連接 */
    public static final int ERROR_CODE_NETWORK_DISCONNECTED = 400001;

    /** 網路超時 */
    public static final int ERROR_CODE_NETWORK_TIMEOUT = 400002;

    /** 內容長度錯誤 */
    public static final int ERROR_CODE_CONTENT_LENGTH_ERROR = 500001;

    /** 錯誤碼 */
    private int code;

    /**
     * The code is stored as given and not checked against the constants, so any int is accepted.
     */
    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
