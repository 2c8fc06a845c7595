package com.draronex.diagnostic.framework;

/**
 * Something that can be started and stopped, and tells whether it runs.
 */
public interface IMachine {
    boolean start();

    void stop();

    boolean isRunning();
}
