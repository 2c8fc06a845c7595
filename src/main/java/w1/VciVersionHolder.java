package w1;

/**
 * Last VCI version read and when it was read; callers lock on this class.
 */
public final class VciVersionHolder {
    public static VciVersion cachedVersion;
    public static long lastUpdateTime;

    private VciVersionHolder() {
    }

    public static class VciVersion {
        public int version;
    }
}
