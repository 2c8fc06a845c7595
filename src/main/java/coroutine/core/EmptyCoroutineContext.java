/*
 * Provides a stateless singleton context whose get does nothing and whose hash is always 0.
 */
package coroutine.core;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();
    private static final long serialVersionUID = 0;

    /**
     * Deserialization returns the shared INSTANCE, so the object stays a single instance across
     * serialization.
     */
    private final Object readResolve() {
        return INSTANCE;
    }

    @Override
    public final void get() {
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
