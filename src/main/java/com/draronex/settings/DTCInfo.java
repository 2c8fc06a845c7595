package com.draronex.settings;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * Tells USB serial devices apart by their descriptors, so KC501ImmoHandler knows whether a port
 * takes the CDC line coding request or the bridge chip's own baud rate setting.
 */
public final class DTCInfo {
    /**
     * Vendor of the native tools, accepted with any product id.
     */
    public static final int NATIVE_VENDOR_ID = 10473;

    public static boolean isNativeUsbDevice(UsbDevice device) {
        return device != null && device.getVendorId() == NATIVE_VENDOR_ID;
    }

    /**
     * A device whose own class is communications (CDC ACM).
     */
    public static boolean isCdcDevice(UsbDevice device) {
        return device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_COMM;
    }

    /**
     * A composite device (class per interface or miscellaneous) with a communications interface.
     */
    public static boolean isCdcCompositeDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        int deviceClass = device.getDeviceClass();
        if (deviceClass != UsbConstants.USB_CLASS_PER_INTERFACE && deviceClass != UsbConstants.USB_CLASS_MISC) {
            return false;
        }
        return hasInterface(device, UsbConstants.USB_CLASS_COMM);
    }

    /**
     * A device with a CDC data interface but no communications interface of its own.
     */
    public static boolean isCdcBridgeDevice(UsbDevice device) {
        if (device == null || device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
            return false;
        }
        return hasInterface(device, UsbConstants.USB_CLASS_CDC_DATA) && !hasInterface(device, UsbConstants.USB_CLASS_COMM);
    }

    public static boolean hasInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == interfaceClass) {
                return true;
            }
        }
        return false;
    }
}
