/*
 * Gives subclasses a start/stop lifecycle guarded by one atomic running flag. start sets the flag
 * before calling onStart and clears it if onStart throws. stop clears it before calling onStop and
 * restores it if onStop throws. A start or stop call does nothing when the flag already matches
 * the requested state.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BaseMachine
 *
 */
public abstract class BaseMachine implements IMachine {

    private AtomicBoolean state = new AtomicBoolean(false);

    /**
     * 更改运行的状态
     * @param result
     */
    public void changeRunningState(boolean result) {
        state.set(result);
    }

    @Override
    public boolean isRunning() {
        return state.get();
    }

    /**
     * 启动时候
     * @throws Exception
     */
    public abstract void onStart() throws Exception;

    /**
     * 停止的时候
     */
    public abstract void onStop();

    @Override
    public boolean start() {
        if (state.get()) {
            return true;
        }
        // The flag is set before onStart runs, so isRunning already reports true while startup is
        // in progress.
        state.set(true);
        try {
            onStart();
        } catch (Exception e) {
            e.printStackTrace();
            state.set(false);
        }

        return state.get();
    }

    @Override
    public void stop() {
        if (state.get()) {
            state.set(false);
            try {
                onStop();
            } catch (Exception e) {
                state.set(true);
            }
        }
    }
}
