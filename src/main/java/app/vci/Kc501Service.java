package app.vci;

/**
 * The KC501 stream service; its class object is the lock that StreamDevice readers and its read
 * loop share.
 */
public final class Kc501Service {

    private Kc501Service() {
    }
}
