package app.profile;

/**
 * Forwards events to listener when one is set; with no listener, events are dropped.
 */
public final class ProgressListenerProxy implements ProgressListener {
    public ProgressListener listener;

    /**
     * Completion is never forwarded, so the wrapped listener never learns of it through this
     * proxy.
     */
    @Override // app.profile.ProgressListener
    public final void onComplete() {
    }

    @Override // app.profile.ProgressListener
    public final void onMessage(final String title, final String message) {
        // The field is read once, so a concurrent reset to null cannot strike between the check
        // and the call.
        final ProgressListener underlying = this.listener;
        if (underlying != null) {
            underlying.onMessage(title, message);
        }
    }

    @Override // app.profile.ProgressListener
    public final void onProgress(final int phase, int percentage) {
        final ProgressListener underlying = this.listener;
        if (underlying != null) {
            underlying.onProgress(phase, percentage);
        }
    }

    @Override // app.profile.ProgressListener
    public final void onResult(final int phase, final Object result) {
        final ProgressListener underlying = this.listener;
        if (underlying != null) {
            underlying.onResult(phase, result);
        }
    }

}
