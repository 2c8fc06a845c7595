/*
 * Task contract whose run takes a timeout and returns a boolean result.
 */
package com.draronex.diagnostic.framework;

public interface IRunnable {
    boolean run(long timeout);
}
