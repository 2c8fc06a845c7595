/*
 * Callback contract for USB devices being attached or detached and for storage media being mounted
 * or unmounted at a Uri.
 */
package com.draronex.diagnostic.fwcom.media;

import android.hardware.usb.UsbDevice;
import android.net.Uri;

public interface MediaStateReceiver$IMediaStateReceiverListener {
    void onUsbDeviceAttached(UsbDevice usbDevice);
    void onUsbDeviceDetached(UsbDevice usbDevice);
    void onMediaMounted(Uri uri);
    void onMediaUnmounted(Uri uri);
}
