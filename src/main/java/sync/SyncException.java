/*
 * Unchecked exception with an optional message; a null message throws NullPointerException.
 */
package sync;

public final class SyncException extends RuntimeException {
    public SyncException(String message) {
        super(message.toString());
    }

    public SyncException() {
        super();
    }
}
