/*
 * The USB variant of the VCI connection opens and selects the USB communication type through
 * MyExport, then initializes the device with initializeVCIX2. Registering with UsbComm in the
 * constructor makes it the device state listener, so a reported state 1 closes the channel and
 * notifies its listeners. read and write do no I/O and report 0 bytes.
 */
package app.vci;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.UsbComm;

import diag.log.DiagLog;

public class UsbVciConnection extends VciConnection implements IClientStateListener {
    public Context cxt;
    public UsbVciConnection(Context context) {
        super(context);
        cxt = context;
        // Replaces the channel type 1 set by the parent constructor with 8. The name "USB" is also
        // the parameter passed to initConnect.
        channelType = 8;
        UsbComm.setStateListener(this);
        name = "USB";
    }

    @Override
    public void doOpen() {
        try {
            Log.d("USB", ">>>>>>>>Starting USB connection.");

            if (!MyExport.initConnect(MyExport.COMM_TYPE_USB, name)) {
                Log.e("USB", ">>>>>>>>usb cannot connect!");
                throw new Exception("no vci channel found.");
            }

            MyExport.setComm(MyExport.COMM_TYPE_USB);
            Log.d("USB", " >>>>>>>>>>>>Starting USB initializeVCI.");

            // If initialization fails on a device with an integrated VCI, the VCI is powered on
            // and, after a CommonUtils.sleep(2500) pause, one retry is made. No retry happens
            // otherwise.
            boolean initialized = initializeVCIX2();
            if (!initialized && DeviceInfo.isVCIIntegrated(context)) {
                Log.d("USB", "power-on again vci !!!");
                DeviceInfo.powerOnNXPIntegratedVCI();

                CommonUtils.sleep(2500);
                initialized = initializeVCIX2();
            }
            if (!initialized) {
                Log.e("USB", ">>>>>>>>USB initialization failed.");
                UsbDeviceManager manager = UsbDeviceManager.InstanceHolder.INSTANCE;
                DiagLog.dd("%s set disconnected...", "UsbDeviceManager");
                // Clearing the shared connected flag makes the next detect call run initConnect
                // again before initializing.
                manager.connected = false;
                throw new Exception("can not initialize vci device.");
            }

            notifyOpened();

        } catch (Throwable t) {
            // Checked exceptions from the steps above escape through sneakyThrow without changing
            // doOpen's signature.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void doClose() {
        markClosed();
        MyExport.closeComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int len) {
        return 0;
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public boolean detect() {
        // When the manager already reports a connection, initConnect is skipped and only the
        // device is reinitialized.
        if (UsbDeviceManager.InstanceHolder.INSTANCE.connected) {
            // the usb device has connected.
            return initUsbVci();
        } else {
            if (!MyExport.initConnect(MyExport.COMM_TYPE_USB, name))
                return false;
            MyExport.setComm(MyExport.COMM_TYPE_USB);
            return initUsbVci();
        }
    }

    public final boolean initUsbVci() {
        Log.d("USB", " >>>>>>>>>>>>USB initializeVCI");

        // A failed initialization marks the channel closed and notifies listeners before returning
        // false.
        if(!initializeVCIX2()){
            markClosed();
            notifyClosed(new Exception("init vci failed when detection."));
            return false;
        }
        return true;
    }

    @Override
    public void onDeviceState(int state, Exception exception) {
        // Any other state is ignored.
        if (state == 1)  { // Lost connection.
            markClosed();
            doClose();
            notifyClosed(exception);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so a checked throwable escapes without a throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
