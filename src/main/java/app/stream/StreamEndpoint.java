/*
 * Exposes a pair of byte streams, one for writing and one for reading.
 */
package app.stream;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamEndpoint {

    OutputStream getOutputStream();

    InputStream getInputStream();
}
