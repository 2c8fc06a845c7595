/*
 * Base for byte-stream sources that run as a service with no clients: the client hooks throw and
 * dispatch refuses every call. Subclasses supply the streams and the activation steps, and read
 * copies the available bytes into a Netty buffer while the source is started. readFromStream
 * chooses between "no data yet" (0) and "end of stream" (-1) by the kind of source.
 */
package app.stream;

import io.netty.buffer.ByteBuf;

import app.dummy.DummyClientRegistry;
import app.quaretro.DummyServiceBase;

import com.draronex.diagnostic.framework.IClientResource;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource extends DummyServiceBase implements StreamEndpoint {

    public StreamSource() {
        super(3);
    }

    /**
     * A stream source is opened with activate and read directly; it serves no registered clients,
     * so it keeps no client resources and takes no invocations.
     */
    @Override
    public final IClientResource createResource(long clientId) {
        throw new UnsupportedOperationException("a stream source has no clients");
    }

    @Override
    public final void onClientRegistered(DummyClientRegistry entry) {
        throw new UnsupportedOperationException("a stream source has no clients");
    }

    @Override
    public final void onClientUnregistered(DummyClientRegistry entry) {
        throw new UnsupportedOperationException("a stream source has no clients");
    }

    @Override
    public final boolean dispatch(DummyClientRegistry entry, String method, Object argument) {
        return false;
    }

    public final int read(ByteBuf buffer) {
        // Returns 0 before start; an IOException deactivates the source, and it or any other
        // failure gives -1.
        if(!isStarted()) return 0;

        try {
            return readFromStream(buffer);
        }
        catch (IOException e) { deactivate(); }
        catch (Exception e) { e.printStackTrace(); }

        return -1;
    }

    public int readFromStream(ByteBuf buffer) throws IOException {
        InputStream source = getInputStream();
        if(source == null) {
            return 0;
        }
        int count = -1;
        try {
            final boolean http = this instanceof HttpStreamSource;
            final boolean limited = source instanceof HttpStreamSource.LengthLimitedInputStream;
            int available = source.available();
            // With nothing available, a length-limited HTTP body has ended (-1), a non-HTTP source
            // has no data yet (0), and a raw HTTP stream tries to fill the buffer's writable
            // space.
            if(available == 0) {
                if(limited) {
                    return -1;
                }
                if(!http) {
                    return 0;
                }
                available = buffer.writableBytes();
            }
            count = buffer.writeBytes(source, available);

            // For a raw HTTP stream a count of zero or less means end; e.g. writeBytes returning
            // -1 at the end of the body maps to -1.
            if(http && !limited && count <= 0) {
                return -1;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return count;
    }
}
