/*
 * Keeps one callback and fires it once start() has been called. start() invokes the current
 * listener only on its first call. setListener() invokes a newly set, non-null listener right away
 * if start already happened. The running flag with wait/notifyAll blocks setListener while start's
 * invocation is in progress.
 */
package sync;

public final class DeferredCallback {
    public interface Callback {
        void invoke();
    }

    public boolean started;
    public Callback listener;
    public boolean running;

    public final void setListener(Callback callback) {
        synchronized (this) {
            while (running) {
                try {
                    // Interrupts are ignored, and waiting continues until running is false.
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            // Setting the same listener again does nothing, so it is not invoked twice.
            if (listener == callback) return;
            listener = callback;
            if (!started || callback == null) return;
        }
        // Invoked outside the lock.
        callback.invoke();
    }

    public final void start() {
        Callback invocation;
        synchronized (this) {
            // Later calls do nothing.
            if (started) return;
            started = true;
            running = true;
            invocation = listener;
        }

        if (invocation != null) {
            try {
                invocation.invoke();
            } finally {
                synchronized (this) {
                    running = false;
                    notifyAll();
                }
            }
        } else {
            // With no listener, waiting setters are still released.
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }
}
