/*
 * Runs one argument-free SettingCenterExecutor query through the executor's static invoke method.
 * opType 0 reads the volume, 1 reads the device model, and any other value reads the brightness.
 */
package com.peldatix.executor;

public final class SettingCallTask implements Runnable {

    public final int opType;
    public final SettingCenterExecutor executor;

    public SettingCallTask(SettingCenterExecutor executor, int opType) {
        this.opType = opType;
        this.executor = executor;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                SettingCenterExecutor.invokeGetVolume(executor);
                return;
            case 1:
                SettingCenterExecutor.invokeGetDeviceModel(executor);
                return;
            default:
                SettingCenterExecutor.invokeGetBrightness(executor);
        }
    }
}
