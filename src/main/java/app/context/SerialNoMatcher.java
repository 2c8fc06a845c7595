package app.context;

/**
 * Marks the owner a DpuManager.StateDispatcher drains states for.
 */
public interface SerialNoMatcher {
}
