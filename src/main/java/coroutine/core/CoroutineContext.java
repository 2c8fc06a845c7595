/*
 * Declares the context type that continuations expose; its single get takes no arguments and
 * returns nothing.
 */
package coroutine.core;

public interface CoroutineContext {
    void get();
}
