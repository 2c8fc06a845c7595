package app.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The claimed interface of a USB serial adapter: its connection, its bulk endpoints and the CDC
 * class requests that set up the line (line coding, control lines, break).
 */
public final class UsbSerialControl {

    // CDC ACM class requests
    public static final int SET_LINE_CODING = 0x20;
    public static final int GET_LINE_CODING = 0x21;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int SEND_BREAK = 0x23;

    private static final int REQUEST_TYPE_OUT = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int REQUEST_TYPE_IN = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int TIMEOUT = 1000;

    public final String tag;
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public final UsbInterface controlInterface;
    // bulk IN
    public UsbEndpoint readEndpoint;
    // bulk OUT
    public UsbEndpoint writeEndpoint;
    // DTR/RTS as last set, used by setFlowControlMode
    public int lineState;

    public UsbSerialControl(UsbDevice device, UsbDeviceConnection connection, UsbInterface controlInterface) {
        this.tag = "UsbSerial[" + device.getDeviceName() + "]";
        this.device = device;
        this.connection = connection;
        this.controlInterface = controlInterface;
    }

    /**
     * Current line coding: 7 bytes (baud rate little-endian, stop bits, parity, data bits).
     */
    public final byte[] readControlBlock() {
        byte[] block = new byte[7];
        connection.controlTransfer(REQUEST_TYPE_IN, GET_LINE_CODING, 0, controlInterface.getId(), block, block.length, TIMEOUT);
        return block;
    }

    public final int sendControl(int request, byte[] data) {
        return connection.controlTransfer(REQUEST_TYPE_OUT, request, 0, controlInterface.getId(), data, data == null ? 0 : data.length, TIMEOUT);
    }

    /**
     * Sets the baud rate with the given data bits, no parity, one stop bit. Returns -1 on failure.
     */
    public final int setBaudRate(int baudRate, int dataBits) {
        byte[] coding = {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                0, 0, (byte) dataBits};
        return sendControl(SET_LINE_CODING, coding) < 0 ? -1 : 0;
    }

    /**
     * Raises DTR and RTS.
     */
    public final int setLineControl() {
        lineState = 0x03;
        return connection.controlTransfer(REQUEST_TYPE_OUT, SET_CONTROL_LINE_STATE, lineState, controlInterface.getId(), null, 0, TIMEOUT);
    }

    /**
     * Ends any break condition on the line.
     */
    public final int resetLineControl() {
        return connection.controlTransfer(REQUEST_TYPE_OUT, SEND_BREAK, 0, controlInterface.getId(), null, 0, TIMEOUT);
    }

    /**
     * Mode 0: no hardware flow control, DTR kept and RTS dropped; any other mode raises both, as
     * RTS/CTS flow control needs.
     */
    public final int setFlowControlMode(int mode) {
        lineState = mode == 0 ? (lineState & 0x01) : 0x03;
        return connection.controlTransfer(REQUEST_TYPE_OUT, SET_CONTROL_LINE_STATE, lineState, controlInterface.getId(), null, 0, TIMEOUT);
    }
}
