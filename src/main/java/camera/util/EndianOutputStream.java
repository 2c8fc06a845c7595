/*
 * Wraps an output stream so ints and shorts can be written in a chosen byte order, big-endian by
 * default. byteOrder is a public field that callers may switch between writes. Array writes go
 * straight to the wrapped stream instead of through FilterOutputStream's one-byte-at-a-time loop.
 */
package camera.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class EndianOutputStream extends FilterOutputStream {
    public final OutputStream target;
    public ByteOrder byteOrder;

    public EndianOutputStream(OutputStream outputStream) {
        super(outputStream);
        ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
        this.target = outputStream;
        this.byteOrder = byteOrder;
    }

    public final void writeInt(int n) throws IOException {
        ByteOrder byteOrder = this.byteOrder;
        // Little-endian writes the lowest byte first, so 0x12345678 comes out as 78 56 34 12.
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.target.write(n >>> 0 & 0xFF);
            this.target.write(n >>> 8 & 0xFF);
            this.target.write(n >>> 16 & 0xFF);
            this.target.write(n >>> 24 & 0xFF);
            return;
        }
        // If byteOrder has been set to null, both branches are skipped and nothing is written.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            this.target.write(n >>> 24 & 0xFF);
            this.target.write(n >>> 16 & 0xFF);
            this.target.write(n >>> 8 & 0xFF);
            this.target.write(n >>> 0 & 0xFF);
        }
    }

    /**
     * The short is sign-extended to int before shifting, and masking with 0xFF keeps only the
     * wanted byte. For example, (short)0xFF80 in big-endian writes FF, then 80.
     */
    public final void writeShort(short s) throws IOException {
        ByteOrder byteOrder = this.byteOrder;
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.target.write(s >>> 0 & 0xFF);
            this.target.write(s >>> 8 & 0xFF);
            return;
        }
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            this.target.write(s >>> 8 & 0xFF);
            this.target.write(s >>> 0 & 0xFF);
        }
    }

    @Override
    public final void write(byte[] b) throws IOException {
        this.target.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        this.target.write(b, off, len);
    }
}
