package lock;

/**
 * A shared value that users lock on while they work with it.
 */
public final class LockedRef {
    public Object value;

    public LockedRef(Object value) {
        this.value = value;
    }
}
