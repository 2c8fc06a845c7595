package app.usbserial;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.draronex.diagnostic.framework.AppContext;

import java.io.IOException;

/**
 * A USB serial adapter opened through UsbManager: open claims the interfaces that carry the bulk
 * endpoints, read takes bytes from the bulk IN endpoint, and control holds the connection for
 * writing and line setup.
 */
public final class UsbSerialDevice {

    public final UsbDevice device;
    public UsbSerialControl control;
    public volatile boolean opened;

    public UsbSerialDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Needs the user's permission for the device; returns false without it, or when the device has
     * no bulk IN and OUT endpoints.
     */
    public final synchronized boolean open() {
        if (opened) {
            return true;
        }
        UsbManager manager = (UsbManager) AppContext.getContext().getSystemService(Context.USB_SERVICE);
        if (manager == null || !manager.hasPermission(device)) {
            return false;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return false;
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // the first interface is the control (CDC communication) interface
        UsbInterface controlInterface = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            connection.claimInterface(usbInterface, true);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (in == null) in = endpoint;
                } else if (out == null) {
                    out = endpoint;
                }
            }
        }
        if (controlInterface == null || in == null || out == null) {
            connection.close();
            return false;
        }
        control = new UsbSerialControl(device, connection, controlInterface);
        control.readEndpoint = in;
        control.writeEndpoint = out;
        opened = true;
        return true;
    }

    public final synchronized void close() {
        if (!opened) {
            return;
        }
        opened = false;
        UsbDeviceConnection connection = control.connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.releaseInterface(device.getInterface(i));
        }
        connection.close();
    }

    /**
     * Reads at most length bytes, waiting up to timeout ms; returns the count, 0 when nothing came,
     * or -1 when the device is closed or
     * the transfer failed or timed out.
     */
    public final int read(byte[] buffer, int length, int timeout) {
        if (!opened) {
            return -1;
        }
        return control.connection.bulkTransfer(control.readEndpoint, buffer, Math.min(length, buffer.length), timeout);
    }

    public final int readBytes(byte[] buffer, int length, int timeout) throws IOException {
        int count = read(buffer, length, timeout);
        if (count < 0 && !opened) {
            throw new IOException("usb serial device closed");
        }
        return Math.max(count, 0);
    }
}
