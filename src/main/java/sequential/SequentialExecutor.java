/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor. execute() adds
 * the task to a shared queue. It submits the single QueueWorker only when no worker is already
 * queued or running. The worker drains the queue, taking each task under the queue lock but
 * running it outside the lock, until the queue is empty. runState and runCount, both guarded by
 * the queue's monitor, decide whether a new submission is needed.
 */
package sequential;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import androidx.camera.core.Logger;

public final class SequentialExecutor implements Executor {
    public final Executor delegate;

    /**
     * Its monitor also guards runState and runCount.
     */
    public final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    public final QueueWorker worker = new QueueWorker();

    // 1 = idle, 2 = queuing, 3 = queued, 4 = running
    public int runState = 1;

    /**
     * Incremented each time a worker starts draining. execute compares it with a snapshot to tell
     * whether the worker has already begun.
     */
    public long runCount = 0;

    /**
     * Wraps the task that triggered a delegate submission, so rollback can remove exactly that
     * entry by identity.
     */
    public static final class QueuedTask implements Runnable {
        public final Runnable task;

        public QueuedTask(Runnable runnable) {
            task = runnable;
        }

        @Override
        public final void run() { task.run(); }
    }

    public final class QueueWorker implements Runnable {

        public final void drainQueue() {
            boolean hasSetRunning = false;
            boolean interrupted = false;
            try {
                do {
                    Runnable runnable;
                    synchronized (SequentialExecutor.this.queue) {
                        if (!hasSetRunning) {
                            // A drain already in progress makes this one return, so only one drain
                            // works the queue.
                            if (SequentialExecutor.this.runState == 4) {
                                return;
                            }
                            SequentialExecutor sequentialExecutor = SequentialExecutor.this;
                            sequentialExecutor.runCount += 1L;
                            sequentialExecutor.runState = 4;
                            hasSetRunning = true;
                        }
                        // Going idle inside the lock means a concurrent execute either sees state
                        // 4 and is picked up by this loop, or sees 1 and submits a new worker.
                        if ((runnable = SequentialExecutor.this.queue.poll()) == null) {
                            SequentialExecutor.this.runState = 1;
                            return;
                        }
                    }
                    // Clears the interrupt before each task so it does not leak into the next one.
                    // The finally block restores it.
                    interrupted = Thread.interrupted() | interrupted;
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        // RuntimeExceptions are logged and draining continues. Errors escape to
                        // run().
                        Logger.d("SequentialExecutor", new StringBuilder().append("Exception while executing runnable ").append(runnable).toString(), e);
                    }
                } while (true);

            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        @Override
        public final void run() {
            try {
                drainQueue();
                return;
            } catch (Error error) {
                synchronized (SequentialExecutor.this.queue) {
                    SequentialExecutor.this.runState = 1;
                }
                throw error;
            }
        }
    }

    public SequentialExecutor(Executor executor) {
        delegate = Objects.requireNonNull(executor);
    }

    @Override
    public final void execute(Runnable runnable) {
        Runnable task;
        long runCount;
        block12: {
            Objects.requireNonNull(runnable);
            synchronized (this.queue) {
                if ((this.runState == 4) || (this.runState == 3)) {
                    this.queue.add(runnable);
                    return;
                }
                // Snapshot used below to detect whether the worker started after submission.
                runCount = this.runCount;
                // runState is 1 or 2 here
                QueuedTask queuedTask = new QueuedTask(runnable);
                this.queue.add(queuedTask);
                this.runState = 2;
                task = queuedTask;
            }
            try {
                this.delegate.execute(this.worker);
                break block12;
            } catch (RuntimeException | Error runtimeException) {
                synchronized (this.queue) {
                    // Non-rejection failures are always rethrown. A RejectedExecutionException is
                    // rethrown only when the task was withdrawn; if a worker already took the
                    // task, the rejection is ignored.
                    boolean removed = (this.runState == 1 || this.runState == 2) && this.queue.removeLastOccurrence(task);
                    if (!(runtimeException instanceof RejectedExecutionException) || removed)
                        throw runtimeException;
                    return;
                }
            }
        }

        // Unlocked fast check; it is repeated inside the lock.
        if (!(this.runState == 2)) return;
        synchronized (this.queue) {
            // Moves to queued only if no drain began since the snapshot. Otherwise the worker may
            // already have run and reset the state.
            if ((this.runCount == runCount) && (this.runState == 2)) {
                this.runState = 3;
            }

        }
    }
}
