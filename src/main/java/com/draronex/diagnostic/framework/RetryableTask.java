/*
 * Runs a subclass's execute, calling onStart before every attempt and onError after each
 * exception, and retries by recursion when shouldRetry accepts the result or execute throws.
 * Retries draw on remainingRetries, which starts at 2 and is not reset here, so one instance gets
 * at most two retries over all its calls.
 */
package com.draronex.diagnostic.framework;

/**
 * Retryable task.
 *
 * @param <TResult>
 *            Type of result value.
 */
public abstract class RetryableTask<TResult> {
    public int remainingRetries = 2;
    public Exception lastException;

    public abstract void onStart();

    public abstract TResult execute();

    public abstract boolean shouldRetry(TResult result);

    public abstract void onError();

    public final TResult executeWithRetry() {
        this.onStart();
        TResult result = null;

        try {
            result = this.execute();
            this.lastException = null;
            if (shouldRetry(result) && this.remainingRetries > 0) {
                this.remainingRetries--;
                result = this.executeWithRetry();
            }
        } catch (Exception e) {
            this.lastException = e;
            this.onError();
            if (this.remainingRetries > 0) {
                this.remainingRetries--;
                result = this.executeWithRetry();
            }
        }

        return result;
    }
}
