/*
 * Stream source over the body of an HTTP request. Activation connects with the configured method
 * and optional byte range, wraps a body of known length, and for POST also takes the request
 * output stream. Any activation failure is logged and handled by calling deactivate instead of
 * being thrown. connect returns null on malformed URLs and I/O errors, and throws
 * HttpStatusException for any status other than 200 or 206.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public final class HttpStreamSource extends StreamSource {

    /**
     * rangeEnd 0 means no Range header is sent; otherwise bytes rangeStart to rangeEnd inclusive
     * are requested, e.g. 0 and 1023 send "bytes=0-1023".
     */
    public int rangeStart, rangeEnd;
    public String url;
    public HttpURLConnection connection;
    /**
     * method has no default and must be set before activation; connect upper-cases it for the
     * request.
     */
    public String method;
    public InputStream input;
    public OutputStream output;

    public HttpStreamSource(String url) {
        this.url = url;
        rangeStart  = 0;
        rangeEnd = 0;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public final void onActivate()  {
        try {
            connection = connect(url, rangeStart, rangeEnd);
            try {
                int contentLength = connection.getContentLength();
                InputStream stream = connection.getInputStream();
                // A positive Content-Length wraps the stream so available() reports that length;
                // an unknown length (-1) or zero leaves the raw stream, which readFromStream then
                // reads until end.
                input = contentLength > 0 ? new LengthLimitedInputStream(stream, contentLength) : stream;
            }
            catch (IOException e) {
                throw new HttpStatusException(10001, e.getMessage());
            }
            // The comparison ignores case, so "POST" and "post" both obtain the output stream; any
            // other method leaves output null.
            if(method.toLowerCase(Locale.ENGLISH).equals("post")) {
                try {
                    output = connection.getOutputStream();
                }
                catch (IOException e) {
                    throw new HttpStatusException(10002, e.getMessage());
                }
            } else {
                output = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            deactivate();
        }
    }

    public final HttpURLConnection connect(String url, long rangeStart, long rangeEnd) throws HttpStatusException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod(method.toUpperCase(Locale.ENGLISH));
            if (rangeEnd > 0) {
                connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            }
            connection.connect();
            int code = connection.getResponseCode();
            // 206 is accepted because a request with a Range header is answered with partial
            // content.
            if(code != 200 && code != 206) {
                connection.disconnect();
                throw new HttpStatusException(code, "http error");
            }
            return connection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed URLs and I/O errors yield null rather than an exception; onActivate then
            // fails on the null connection, and its catch deactivates.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    public final void onDeactivate() {
        // Each close is tried on its own, so one failure does not skip the rest; a field is
        // cleared only when its close throws.
        try { if(output != null) output.close();     }
        catch (Exception e) { output = null; }
        try { if(connection != null) connection.disconnect(); }
        catch (Exception e) { connection = null; }
        try { if(input != null) input.close();     }
        catch (Exception e) { input = null; }
    }

    public final class HttpStatusException extends Exception {
        private int code;
        public HttpStatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * available() returns the constructor's length unchanged on every call, while read() passes
     * straight through to the wrapped stream.
     */
    public static final class LengthLimitedInputStream extends InputStream {

        public LengthLimitedInputStream(InputStream in, int length) {
            this.in  = in;
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int available() {
            return length;
        }

        public InputStream in;
        public int length;
    }

}
