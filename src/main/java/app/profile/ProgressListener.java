package app.profile;

/**
 * Progress events for long-running tasks. The shown callers pass percentages computed out of 100.
 */
public interface ProgressListener {
    void onComplete();

    void onMessage(String title, String message);

    void onProgress(int phase, int percentage);

    void onResult(int phase, Object result);
}
