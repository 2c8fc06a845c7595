/*
 * Performs blocking HTTP work over HttpURLConnection: resumable file downloads through
 * DownloadFile, a multipart file upload, and text requests whose reply body is read into a string.
 * The connection factories at the bottom set timeouts, methods and headers. The download, upload
 * and httpString methods build on them and map failures to HttpException with numeric codes.
 * HttpDownloadRunnable wraps downloadFile for a worker thread and turns its progress callbacks
 * into state notifications. Apart from the runnables' fields, no state is kept between calls.
 */
package com.draronex.diagnostic.fwcom.net;

import android.text.TextUtils;

import androidx.activity.b_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.archive.DownloadFile;
import app.archive.DownloadInfo;

/**
 * Holder of static helpers; the nested runnables are the only parts that carry per-call state.
 */
@Deprecated
public final class HttpHelper {
    /**
     * Checked error for the failure paths here. The code is either an HTTP status (from
     * getURLConnectionForDownloading or checkUpload) or one of this class's own codes: 10000 for
     * no connection or empty content, 10001 for read failure, 10002 for output stream failure, and
     * 10011 to 10014 for upload stages.
     */
    public static final class HttpException extends Exception {
        private int code;

        public HttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Runs one download on whichever thread executes it. downloadUrl and fileName must be set
     * before run; downloadNotifier may stay null to run silently.
     */
    public static final class HttpDownloadRunnable implements Runnable, IDownloadProgressListener {
        public IHttpDownloadNotifier downloadNotifier;
        public String downloadUrl;
        public String fileName;

        public interface IHttpDownloadNotifier {
            void onHttpDownloadStateChanged(String str, int i, String str2, Exception exc);
        }

        @Override
        public final void run() {
            // Notifications arrive in the order START, any number of DOWNLOADING, then SUCCESS or
            // FAILED. This object is passed as the progress listener, so progress reaches the
            // notifier too.
            try {
                if (this.downloadNotifier != null) {
                    this.downloadNotifier.onHttpDownloadStateChanged(this.downloadUrl, STATE_START, "start", null);
                }
                HttpHelper.downloadFile(this.downloadUrl, this.fileName, this);
                if (this.downloadNotifier != null) {
                    this.downloadNotifier.onHttpDownloadStateChanged(this.downloadUrl, STATE_SUCCESS, "success", null);
                }
            } catch (Exception e) {
                // Any exception, including an HttpException with its code, is handed to the
                // notifier and not rethrown.
                if (this.downloadNotifier != null) {
                    this.downloadNotifier.onHttpDownloadStateChanged(this.downloadUrl, STATE_FAILED, "failed", e);
                }
            }
        }

        @Override
        public final void onDownloadFileProgressChanged(String str, String str2, long j, long j2) {
            if (this.downloadNotifier != null) {
                // Progress text is current and total joined by a slash, e.g. 16384 of 100000 bytes
                // gives "16384/100000". The url and path arguments are ignored in favour of
                // downloadUrl.
                this.downloadNotifier.onHttpDownloadStateChanged(this.downloadUrl, STATE_DOWNLOADING, j + "/" + j2, null);
            }
        }
    }

    public static class HttpUploadRunnable implements Runnable {
        public IHttpUploadNotifier uploadNotifier;
        public String uploadUrl;

        public interface IHttpUploadNotifier {
            void onHttpUploadStateChanged(String str, int i, String str2, Exception exc);
        }

        @Override
        public void run() {
        }
    }

    /**
     * Called from downloadFile and downloadFlawlessFile with the url, the target path, the bytes
     * held so far and the expected total.
     */
    public interface IDownloadProgressListener {
        void onDownloadFileProgressChanged(String str, String str2, long j, long j2);
    }

    /**
     * State codes passed as the int argument of the notifier callbacks.
     */
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_FAILED = 5;
    public static final int STATE_START = 1;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_UPLOADING = 3;

    /**
     * Resumable download into targetPath. createOrLoad may return a task with sizes already stored,
     * which is why the sizes below are read from taskInfo and not from the fresh DownloadInfo.
     */
    public static void downloadFile(String url, String targetPath, IDownloadProgressListener iDownloadProgressListener) throws HttpException {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.clearHash();
        downloadInfo.setUrl(url);
        downloadInfo.clearUsername();
        downloadInfo.clearPassword();
        downloadInfo.setTargetPath(targetPath);
        downloadInfo.setTotalSize(0);
        downloadInfo.setCurrentSize(0);
        DownloadFile createOrLoad = DownloadFile.createOrLoad(downloadInfo);
        DownloadInfo downloadInfo2 = createOrLoad.taskInfo;
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            // With stored progress of 1000 of 5000 bytes, the request asks for bytes=1000-5000.
            // With a total of 0, no Range header is sent and the whole body is requested.
            long localTotalSize = downloadInfo2.getTotalSize();
            httpURLConnection = getURLConnectionForDownloading(url, downloadInfo2.getCurrentSize(), localTotalSize, 3000, "GET");
            // A null connection means the URL was malformed or connecting failed. Status errors
            // arrive instead as an HttpException from the call above, which passes through this
            // method because only IOException is caught below.
            if (httpURLConnection == null) { throw new HttpException(10000, "downloadFile urlConnection is null .");}
            // A 200 reply ignores the range and carries the full body, so it is written from 0.
            if (httpURLConnection.getResponseCode() != 206) { downloadInfo2.setCurrentSize(0);}
            // The total is taken from Content-Length only on a fresh task; a stored total is kept
            // even if this reply reports a different length. getContentLength gives -1 when the
            // length is unknown.
            if (localTotalSize == 0) {
                localTotalSize = httpURLConnection.getContentLength();
                downloadInfo2.setTotalSize(localTotalSize);
            }
            // A zero or unknown total is rejected before any file is opened.
            if (localTotalSize <= 0) { throw new HttpException(10000, "content length is 0.");}
            // getInputStream wraps its IOException as HttpException 10001, which the IOException
            // handler below does not catch either.
            inputStream = getInputStream(httpURLConnection);
            // If openFile reports failure, nothing is read and the method returns normally.
            if (createOrLoad.openFile()) {
                byte[] bArr = new byte[16384];
                while (true) {
                    // Reads 16 KiB at a time; each chunk is written and saveState is called before
                    // the size check.
                    int read = inputStream.read(bArr);
                    if (read > 0) {
                        createOrLoad.writeData(bArr, read);
                        createOrLoad.saveState();
                        // The loop continues while taskInfo's total exceeds its current size, and
                        // progress is reported only then, so the chunk that completes the file
                        // produces no callback. A read of -1 at end of stream also falls through
                        // to closeFile.
                        if (downloadInfo2.getTotalSize() > downloadInfo2.getCurrentSize()) {
                            if (iDownloadProgressListener != null) {
                                try {
                                    iDownloadProgressListener.onDownloadFileProgressChanged(url, targetPath, downloadInfo2.getCurrentSize(), downloadInfo2.getTotalSize());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            continue;
                        }
                    }
                    // end of stream or every expected byte received
                    createOrLoad.closeFile();
                    break;
                }
            }
        } catch (IOException e5) {
            // I/O errors during reading become code 10001; the finally block disconnects and
            // closes the stream on every path.
            e5.printStackTrace();
            throw new HttpException(10001, e5.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * Same flow as downloadFile, but through a temporary file. openTempFile is used, progress is
     * reported for every chunk including the last, and finishTempFile runs only when the current
     * size reaches the total.
     */
    public static void downloadFlawlessFile(String url, String targetPath, IDownloadProgressListener iDownloadProgressListener) throws HttpException {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.clearHash();
        downloadInfo.setUrl(url);
        downloadInfo.clearUsername();
        downloadInfo.clearPassword();
        downloadInfo.setTargetPath(targetPath);
        downloadInfo.setTotalSize(0);
        downloadInfo.setCurrentSize(0);
        DownloadFile createOrLoad = DownloadFile.createOrLoad(downloadInfo);
        DownloadInfo downloadInfo2 = createOrLoad.taskInfo;
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        try {
            long localTotalSize = downloadInfo2.getTotalSize();
            httpURLConnection = getURLConnectionForDownloading(url, downloadInfo2.getCurrentSize(), localTotalSize, 3000, "GET");
            if (httpURLConnection == null) { throw new HttpException(10000, "downloadFlawlessFile urlConnection is null .");}
            // A 200 reply ignores the range and carries the full body, so it is written from 0.
            if (httpURLConnection.getResponseCode() != 206) { downloadInfo2.setCurrentSize(0);}
            if (localTotalSize == 0) {
                localTotalSize = httpURLConnection.getContentLength();
                downloadInfo2.setTotalSize(localTotalSize);
            }
            if (localTotalSize <= 0) { throw new HttpException(10000, "content length is 0.");}
            inputStream = getInputStream(httpURLConnection);
            // As in downloadFile, a failed open skips the transfer without an error.
            if (createOrLoad.openTempFile()) {
                byte[] bArr = new byte[16384];
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read > 0) {
                        createOrLoad.writeData(bArr, read);
                        createOrLoad.saveState();
                        if (iDownloadProgressListener != null) {
                            try {
                                iDownloadProgressListener.onDownloadFileProgressChanged(url, targetPath, downloadInfo2.getCurrentSize(), downloadInfo2.getTotalSize());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // When the stream ends early, read returns -1 and only closeFile runs,
                        // leaving finishTempFile uncalled.
                        if (downloadInfo2.getTotalSize() > downloadInfo2.getCurrentSize()) {
                            continue;
                        } else {
                            createOrLoad.finishTempFile();
                        }
                    }
                    createOrLoad.closeFile();
                    break;
                }
            }
        } catch (Exception e4) {
            // Every exception, including an HttpException with an HTTP status from the connection
            // call, is rethrown as code 10001 carrying the original message.
            e4.printStackTrace();
            throw new HttpException(10001, e4.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends filePath as a multipart/form-data POST with formFields as extra parts. It returns up
     * to 2048 bytes of the reply decoded as UTF-8, or null for an empty reply. A non-empty
     * fileName replaces the name sent in the file part header.
     */
    public static String uploadFile(String filePath, String url, HashMap<String, String> formFields, String fileName) throws HttpException {
        String dashes = "\r\n--";
        String lineEnd = "\r\n";
        String linesring = "";
        // fileinfo is derived from the current time in milliseconds. It serves as the multipart
        // boundary token, both in the body separators and in the Content-Type header.
        String fileinfo = b_2.t(linesring).append(System.currentTimeMillis()).toString();
        String boundary = b_2.o(dashes, fileinfo, lineEnd);
        String stream = b_2.o(dashes, fileinfo, "--\r\n");
        if (formFields != null && formFields.size() > 0) {
            // Each field gets a separator followed by its own Content-Disposition header and
            // value; HashMap iteration order decides the order of the parts.
            for (String next : formFields.keySet()) {
                linesring = b_2.m(linesring, boundary);
                linesring = b_2.t(linesring).append(String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s", next, formFields.get(next))).toString();
            }
        }
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
            String str4 = linesring + boundary;
            // With no explicit name, the file name sent is the last path element of filePath.
            if (TextUtils.isEmpty(fileName)) {
                fileName = new File(filePath).getName();
            }
            String header = str4 + String.format(Locale.ENGLISH, "Content-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n", new Object[]{fileName});
            // the body must not start with a line break
            byte[] bytes = (header.startsWith("\r\n") ? header.substring(2) : header).getBytes("UTF-8");
            byte[] bytes2 = stream.getBytes("UTF-8");
            randomAccessFile = new RandomAccessFile(filePath, "r");
            // The declared length is the part header bytes plus the file length plus the closing
            // separator bytes, so header and trailer must be encoded before the connection is
            // opened. The connect timeout here is 40000 ms.
            httpURLConnection = getURLConnectionForUploading(url, bytes.length + randomAccessFile.length() + bytes2.length, 40000, "POST", fileinfo);
            if (httpURLConnection == null) { throw new HttpException(10012, "uploadFile urlConnection is null .");}
            outputStream = getOutputStream(httpURLConnection);
            outputStream.write(bytes, 0, bytes.length);
            System.gc();
            byte[] bArr = new byte[2048];
            // The file is copied in 2048-byte blocks; read returns -1 at end of file, which ends
            // the loop.
            while (true) {
                int read = randomAccessFile.read(bArr);
                if (read <= 0) {
                    break;
                }
                outputStream.write(bArr, 0, read);
            }
            outputStream.write(bytes2, 0, bytes2.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception unused) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException unused) {
                }
            }
            System.gc();
            // encoding failures and I/O failures are reported with different codes
            throw new HttpException(e instanceof UnsupportedEncodingException ? 10011 : 10012, e.getMessage());
        } catch (Throwable th) {
            // Non-IO failures are rethrown unchanged after the same cleanup. These include
            // HttpException 10012 for a null connection and 10002 from getOutputStream.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception unused) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException unused) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException unused) {
                }
            }
            System.gc();
            throw th;
        }
        // Reached only after the whole body was sent. Both closes are guarded because the output
        // stream was already closed at the end of the try.
        try {
            outputStream.close();
        } catch (IOException unused) {
        }
        try {
            randomAccessFile.close();
        } catch (IOException unused) {
        }
        System.gc();
        InputStream inputStream = null;
        try {
            // Only status 200 counts as success; any other status is reported as 10013 with the
            // code in the message.
            if (httpURLConnection.getResponseCode() != 200) {
                throw new HttpException(10013, "reponseCode=" + httpURLConnection.getResponseCode());
            }
            inputStream = getInputStream(httpURLConnection);
            byte[] bArr2 = new byte[2048];
            int i = 0;
            while (true) {
                // Reads fill bArr2 from offset i until end of stream or until the buffer is full.
                // Once i reaches 2048, the next read asks for 0 bytes and returns 0, and the size
                // check stops the loop, so longer replies are cut at 2048 bytes.
                int read2 = inputStream.read(bArr2, i, bArr2.length - i);
                if (read2 < 0 || i >= bArr2.length) {
                    break;
                }
                i += read2;
            }
            if (i > 0) {
                return new String(bArr2, 0, i, "UTF-8");
            }
            return null;
        } catch (IOException e) {
            // Failures while reading the reply become 10014; the finally block disconnects in
            // every case.
            throw new HttpException(10014, e.getMessage());
        } finally {
            try {
                httpURLConnection.disconnect();
            } catch (Exception unused) {
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
            System.gc();
        }
    }

    /**
     * Throws an HttpException carrying the status and reason phrase for anything other than 200 or
     * 206, disconnecting first. An IOException while reading the status is swallowed, and the
     * method returns normally.
     */
    public static void checkUpload(HttpURLConnection httpURLConnection) throws HttpException {
        try {
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode != 200 && responseCode != 206) {
                httpURLConnection.disconnect();
                throw new HttpException(responseCode, httpURLConnection.getResponseMessage());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Maps IOException to code 10001. HttpURLConnection throws it for error statuses such as 404
     * as well as for network failures.
     */
    public static InputStream getInputStream(HttpURLConnection httpURLConnection) throws HttpException {
        try {
            return httpURLConnection.getInputStream();
        } catch (IOException e) {
            throw new HttpException(10001, e.getMessage());
        }
    }

    /**
     * Same mapping for the request body stream, with code 10002.
     */
    public static OutputStream getOutputStream(HttpURLConnection httpURLConnection) throws HttpException {
        try {
            return httpURLConnection.getOutputStream();
        } catch (IOException e) {
            throw new HttpException(10002, e.getMessage());
        }
    }

    /**
     * Returns an unconnected connection, or null on a malformed URL or open failure. The connect
     * timeout defaults to 3000 ms when not positive, and the method defaults to GET when empty.
     * The read timeout is set only when positive, and output is enabled only for POST.
     */
    public static HttpURLConnection getURLConnection(String url, int connectTimeout, int readTimeout, String method, String contentType) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            if (connectTimeout <= 0) { connectTimeout = 3000;}
            if (TextUtils.isEmpty(method)) { method = "GET";}
            httpURLConnection.setConnectTimeout(connectTimeout);
            if (readTimeout > 0) { httpURLConnection.setReadTimeout(readTimeout);}
            httpURLConnection.setRequestMethod(method);
            if (!TextUtils.isEmpty(contentType)) { httpURLConnection.setRequestProperty("Content-Type", contentType);}
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36 LXH)");
            if ("POST".equals(method)) { httpURLConnection.setDoOutput(true);}
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            return httpURLConnection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Connects and reads the status before returning, so a caller that calls getResponseCode again
     * gets the stored value. Returns the connection on 200 or 206, throws HttpException with the
     * status for anything else, and returns null on a malformed URL or I/O failure. No read
     * timeout is set.
     */
    public static HttpURLConnection getURLConnectionForDownloading(String url, long rangeStart, long rangeEnd, int connectTimeout, String method) throws HttpException {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            if (connectTimeout <= 0) { connectTimeout = 3000;}
            if (TextUtils.isEmpty(method)) { method = "GET";}
            httpURLConnection.setConnectTimeout(connectTimeout);
            // Both range bounds are passed as given; a rangeEnd of 0 or less means the full body
            // is requested.
            if (rangeEnd > 0) { httpURLConnection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);}
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200 || responseCode == 206) {
                return httpURLConnection;
            }
            httpURLConnection.disconnect();
            throw new HttpException(responseCode, "http error");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Connects at once with output enabled, a multipart Content-Type built from boundary, and
     * chunked streaming; returns null on failure. An empty method defaults to GET.
     */
    public static HttpURLConnection getURLConnectionForUploading(String url, long contentLength, int connectTimeout, String method, String boundary) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            if (connectTimeout <= 0) { connectTimeout = 3000;}
            if (TextUtils.isEmpty(method)) { method = "GET";}
            httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", "(Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36)");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setChunkedStreamingMode(0);
            httpURLConnection.connect();
            return httpURLConnection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parameters in order are url, method, Content-Type, request body, connect timeout and read
     * timeout. The reply is decoded as UTF-8 only for status 200. Other non-error statuses yield
     * null, and error statuses surface as HttpException 10001 from getInputStream.
     */
    public static String httpString(String str, String str2, String str3, String str4, int i, int i2) throws HttpException, IOException {
        HttpURLConnection connection = getURLConnection(str, i, i2, str2, str3);
        if (connection == null) { throw new HttpException(10000, "httpString urlConnection is null .");}
        // The body is written only when it is non-empty and the method is exactly "POST"; with GET
        // it is dropped.
        if (!TextUtils.isEmpty(str4) && str2.equals("POST")) {
            byte[] bytes = str4.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream outputStream = getOutputStream(connection);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        }
        InputStream inputStream = getInputStream(connection);
        String str5 = null;
        if (connection.getResponseCode() == 200) {
            String contentEncoding = connection.getContentEncoding();
            // The reply is gunzipped when Content-Encoding mentions gzip anywhere in its value.
            if (contentEncoding != null && !contentEncoding.trim().equals("") && contentEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }
            int i3 = 0;
            int length = 4096;
            byte[] bArr = new byte[length];
            try {
                byte[] bArr2 = bArr;
                while (true) {
                    int read;
                    // length is the free space left in bArr2 and i3 the bytes held so far; while
                    // space remains, reads go straight into the buffer.
                    if (length > 0) {
                        read = inputStream.read(bArr2, i3, length);
                    } else {
                        // buffer full: read a small chunk and double the buffer
                        byte[] bArr3 = new byte[512];
                        read = inputStream.read(bArr3, 0, 512);
                        if (read > 0) {
                            // Trace: with a full 4096-byte buffer and 300 bytes read, i4 is 4096,
                            // the buffer grows to 8192 and the bytes land at 4096 to 4395. length
                            // becomes 4096, and after the update below i3 is 4396 and length is
                            // 3796.
                            int i4 = length + i3;
                            bArr2 = Arrays.copyOf(bArr2, bArr2.length * 2);
                            for (int i5 = 0; i5 < read; i5++) {
                                bArr2[i4 + i5] = bArr3[i5];
                            }
                            length = (bArr2.length - i4) + length;
                        }
                    }
                    // A read of 0 ends the loop as well as end of stream does.
                    if (read <= 0) {
                        break;
                    }
                    i3 += read;
                    length -= read;
                }
                if (i3 > 0) { str5 = new String(bArr2, 0, i3, "UTF-8");}
            } catch (Exception e) {
                // Read or decode failures become 10001 after the stream is closed and the
                // connection dropped. IOExceptions raised before this block, such as from
                // getResponseCode, propagate unchanged.
                e.printStackTrace();
                inputStream.close();
                connection.disconnect();
                throw new HttpException(10001, e.getMessage());
            } catch (Throwable th) {
                inputStream.close();
                connection.disconnect();
                throw th;
            }
            inputStream.close();
            connection.disconnect();
        } else {
            inputStream.close();
            connection.disconnect();
        }
        return str5;
    }

    /**
     * Same request and reading flow as the other httpString. The parameters are url, method, body,
     * connect timeout, read timeout and extra headers, and Content-Type defaults to JSON in UTF-8.
     */
    public static String httpString(String str, String str2, String str3, int i, int i2, HashMap<String, String> hashMap) throws HttpException, IOException {
        HttpURLConnection connection = getURLConnection(str, i, i2, str2, "application/json;charset=UTF-8");
        if (connection == null) { throw new HttpException(10000, "httpString urlConnection is null .");}
        if (hashMap != null) {
            // Extra headers are set after the JSON Content-Type, so an entry named Content-Type
            // replaces it.
            for (Map.Entry<String, String> next : hashMap.entrySet()) {
                connection.setRequestProperty(next.getKey(), next.getValue());
            }
        }
        if (!TextUtils.isEmpty(str3) && str2.equals("POST")) {
            byte[] bytes = str3.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream outputStream = getOutputStream(connection);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        }
        InputStream inputStream = getInputStream(connection);
        String str4 = null;
        // Success statuses other than 200 close the stream and return null without reading the
        // body.
        if (connection.getResponseCode() == 200) {
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.trim().equals("") && contentEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }
            int i3 = 0;
            int length = 4096;
            byte[] bArr = new byte[length];
            try {
                byte[] bArr2 = bArr;
                while (true) {
                    int read;
                    // The buffer grows as in the other httpString: length tracks free space, and
                    // the buffer doubles when it is full.
                    if (length > 0) {
                        read = inputStream.read(bArr2, i3, length);
                    } else {
                        // buffer full: read a small chunk and double the buffer
                        byte[] bArr3 = new byte[512];
                        read = inputStream.read(bArr3, 0, 512);
                        if (read > 0) {
                            int i4 = length + i3;
                            bArr2 = Arrays.copyOf(bArr2, bArr2.length * 2);
                            for (int i5 = 0; i5 < read; i5++) {
                                bArr2[i4 + i5] = bArr3[i5];
                            }
                            length = (bArr2.length - i4) + length;
                        }
                    }
                    if (read <= 0) {
                        break;
                    }
                    i3 += read;
                    length -= read;
                }
                if (i3 > 0) { str4 = new String(bArr2, 0, i3, "UTF-8");}
            } catch (Exception e) {
                e.printStackTrace();
                inputStream.close();
                connection.disconnect();
                throw new HttpException(10001, e.getMessage());
            } catch (Throwable th) {
                inputStream.close();
                connection.disconnect();
                throw th;
            }
            inputStream.close();
            connection.disconnect();
        } else {
            inputStream.close();
            connection.disconnect();
        }
        // null means either an empty body or a status other than 200.
        return str4;
    }
}
