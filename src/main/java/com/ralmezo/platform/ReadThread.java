/*
 * Thread body that runs the USB receive loop in UsbComm.
 */
package com.ralmezo.platform;

class ReadThread extends Thread {
    @Override
    public void run() {
        UsbComm.doRead();
    }
}
