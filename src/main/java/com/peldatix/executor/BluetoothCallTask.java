/*
 * Carries one BluetoothExecutor operation, with its JSON arguments and Cordova callback, as a
 * Runnable. run picks a static BluetoothExecutor method by opType and passes the stored executor,
 * args and callback through unchanged.
 */
package com.peldatix.executor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class BluetoothCallTask implements Runnable {

    public final int opType;
    public final BluetoothExecutor executor;
    public final JSONArray args;
    public final CallbackContext callbackContext;

    public BluetoothCallTask(BluetoothExecutor executor, JSONArray args, CallbackContext callbackContext, int opType) {
        this.opType = opType;
        this.executor = executor;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    /**
     * This shorter form always builds the device-connect task (opType 1). Its parameter order puts
     * the callback before args, unlike the four-argument constructor.
     */
    public BluetoothCallTask(BluetoothExecutor executor, CallbackContext callbackContext, JSONArray args) {
        this.opType = 1;
        this.executor = executor;
        this.callbackContext = callbackContext;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (opType) {
            case 0:
                BluetoothExecutor.invokeStartDetectImmediately(executor, args, callbackContext);
                return;
            case 1:
                BluetoothExecutor.invokeConnectBluetoothDevice(executor, callbackContext, args);
                return;
            // Every opType other than 0 and 1 unbinds a member device.
            default:
                BluetoothExecutor.invokeMemberUnbindDevice(executor, args, callbackContext);
        }
    }
}
