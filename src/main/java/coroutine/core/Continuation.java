/*
 * Declares a resumable callback that exposes its context and receives a result object through
 * resumeWith.
 */
package coroutine.core;

public interface Continuation<T> {
    CoroutineContext getContext();

    void resumeWith(Object obj);
}
