/*
 * Bluetooth VciConnection over the native MyExport layer: doOpen connects to the address stored in
 * name, select and isAvailable (on an opened connection) switch MyExport to the Bluetooth channel,
 * and doClose closes it. Registered as a BluetoothComm state listener, it maps onConnected to
 * notifyOpened and onError to markClosed followed by notifyClosed.
 */
package app.vci;

import android.content.Context;
import android.util.Log;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;

public final class BluetoothConnection extends VciConnection implements ConnectionCallback {

    public BluetoothConnection(Context context, String address) {
        super(context);
        channelType = 2;
        BluetoothComm.setContext(context);
        BluetoothComm.addStateListener(this, BluetoothConnection.class);
        this.name = address;
    }

    @Override
    public final boolean isAvailable(boolean recheck) {
        // Only an opened connection can be available; once opened, the result is whatever
        // initializeVCI reports after the Bluetooth channel has been selected.
        if (!isOpened()) {
            return false;
        } else {
            MyExport.setComm(MyExport.COMM_TYPE_BT);
            Log.d("Bluetooth", ">>>>>>>>>>>>>The bluetooth initialization starts");
            return initializeVCI();
        }
    }

    @Override
    public final void doOpen() {
        try {
            Log.d("Bluetooth", (new StringBuilder()).append("onOpen execute: ").append(System.currentTimeMillis()).toString());
            // A false from initConnect becomes a checked Exception, which sneakyThrow lets escape
            // doOpen unchanged even though doOpen declares no checked exceptions.
            if (!MyExport.initConnect(MyExport.COMM_TYPE_BT, name)) {
                throw new Exception("no vci channel found.");
            }
            MyExport.setComm(MyExport.COMM_TYPE_BT);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void doClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_BT);
    }

    @Override
    public final void select() {
        MyExport.setComm(MyExport.COMM_TYPE_BT);
    }

    @Override
    public final void onConnected() {
        notifyOpened();
    }

    @Override
    public final void onError(Exception exception) {
        markClosed();
        notifyClosed(exception);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is erased, so the cast does nothing at runtime and the original throwable propagates
        // as is; the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
