package app.listener;

import android.hardware.usb.UsbDevice;

/**
 * Told by the DiagnosticRunner when a USB VCI is enabled (true) or disabled (false).
 */
public interface RunnerListener {

    void onUsbDeviceStateChanged(UsbDevice usbDevice, boolean enabled);
}
