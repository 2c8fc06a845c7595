/*
 * ScheduleMachine that wraps one USB device together with its serial device and stream channel.
 * The device type is read from the vendor ID, support is checked with AdasProfileStore, and
 * writeBytes sends data by bulk transfer on the serial device's write endpoint while the connected
 * flag is set. onStop releases the serial device, clears the flag, stops the channel and drops the
 * USB device, after which each query here falls back to its null-device answer.
 */
package app.vci;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Message;
import android.util.Log;

import app.usbserial.UsbSerialControl;
import app.usbserial.UsbSerialDevice;
import com.draronex.diagnostic.framework.IMachine;
import com.draronex.diagnostic.framework.ScheduleMachine;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.settings.AdasProfileStore;

public final class Kc501UsbDevice extends ScheduleMachine {

    public static UsbDeviceProvider provider;

    public UsbDevice usbDevice;

    public StreamDevice channel = null;

    public UsbSerialDevice serial;

    public boolean connected;

    public Kc501UsbDevice(UsbDevice device) {
        super("KC501DeviceEx");
        this.usbDevice = device;
    }

    @Override
    public final void handleMessage(Message bon) {

    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.d("KC501DeviceEx", ">>>>>>>>>停止相关服务...");
        if (this.serial != null) {
            Log.d("KC501DeviceEx", ">>>>>>>>>>>>>>>>>>>serial.syncClose");
            UsbSerialDevice tmpUsbSerialDevice = this.serial;
            tmpUsbSerialDevice.close();
            this.serial = null;
        }
        Log.e("KC501DeviceEx", ">>>>>>>>>>>>>>>>>>>start close,set Connected state false");
        // From this point writeBytes returns false at once.
        this.connected = false;
        if (this.channel != null) {
            IMachine tmpStreamDevice = this.channel;
            tmpStreamDevice.stop();
            this.channel = null;
        }
        if (this.usbDevice != null) {
            this.usbDevice = null;
        }
        Log.d("KC501DeviceEx", ">>>>>>>>>完成停止...");
    }

    public final boolean isSupported() {
        if (this.usbDevice == null) {
            return false;
        }
        return AdasProfileStore.isPrimaryVciDevice(this.usbDevice) || AdasProfileStore.isSecondaryVciDevice(this.usbDevice);
    }

    public final int getDeviceType() {
        if (this.usbDevice == null) {
            // With no device, or a vendor ID outside the five listed, the type is 6; for example,
            // vendor ID 6790 gives 2.
            return 6;
        }
        int deviceType = 6;
        switch (this.usbDevice.getVendorId()) {
            case 1155:
                deviceType = 3;
                break;
            case 6790:
                deviceType = 2;
                break;
            case 8137:
                deviceType = 4;
                break;
            case 10473:
                deviceType = 1;
                break;
            case 18500:
                deviceType = 5;
                break;
        }
        return deviceType;
    }

    public final boolean writeBytes(byte[] buffer, int timeout) {
        int writeSize;
        // connected gates every write, and whenever it is true serial must be non-null, because
        // serial is read below without a null check.
        if (!this.connected) {
            Log.e("KC501DeviceEx", "un Connected, write failed...");
            Log.e("KC501DeviceEx", new StringBuilder("serial==").append(this.serial != null).toString());
            return false;
        }
        UsbSerialDevice tmpUsbSerialDevice = this.serial;
        if (!tmpUsbSerialDevice.opened) {
            Log.e("UsbSerialDeviceEx", "usb un Connected, write failed...");
            return false;
        }
        UsbSerialControl control = tmpUsbSerialDevice.control;
        UsbDeviceConnection connection = control.connection;
        UsbEndpoint endpoint;
        // A missing connection or write endpoint is handled as a failed transfer of -1 bytes.
        if (connection != null && (endpoint = control.writeEndpoint) != null) {
            writeSize = connection.bulkTransfer(endpoint, buffer, buffer.length, timeout);
        } else {
            writeSize = -1;
        }
        // bulkTransfer returns the number of bytes sent or a negative value on error, so only a
        // positive count is success; a zero-length buffer therefore also returns false.
        boolean result = writeSize > 0;
        return result;
    }
}
