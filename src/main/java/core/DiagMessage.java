package core;

import java.util.ArrayDeque;

/**
 * Pooled message of a diagnostic package: a type byte, a code byte, the content length and the
 * content bytes. obtain takes one from the pool, recycle clears it and puts it back.
 */
public class DiagMessage extends BaseMessage {

    private static final int MAX_POOL_SIZE = 32;
    private static final ArrayDeque<DiagMessage> pool = new ArrayDeque<>();

    public byte type;
    public byte code;
    public short length;
    public byte[] content;

    public static DiagMessage obtain() {
        synchronized (pool) {
            DiagMessage message = pool.poll();
            if (message != null) {
                return message;
            }
        }
        return new DiagMessage();
    }

    public void recycle() {
        type = 0;
        code = 0;
        length = 0;
        content = null;
        // Subclasses carry fixed meanings and are not handed out by obtain.
        if (getClass() != DiagMessage.class) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX_POOL_SIZE && !pool.contains(this)) {
                pool.push(this);
            }
        }
    }

    @Override
    public void release() {
        recycle();
    }
}
