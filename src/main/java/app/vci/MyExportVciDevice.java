/*
 * VCIDevice bridged to the native MyExport layer: construction creates a MyExportEnvironment,
 * registers this object as its DiagnosisNativeCallback, installs it with MyExport.setEnvironment
 * and sends the device model as the app name. Native firmware-upgrade progress arrives through the
 * two progress callbacks and is forwarded to registered device callbacks that implement
 * FirmwareUpgradeListener. onStop sets the device state and unregisters from the environment.
 */
package app.vci;

import android.content.Context;

import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MyExportVciDevice extends VCIDevice implements DiagnosisNativeCallback {

    public static MyExportVciDevice instance;

    public MyExportEnvironment environment;

    public MyExportVciDevice(Context context) {
        super(context);

        this.environment = new MyExportEnvironment(context);
        this.environment.addCallback(this);
        MyExport.setEnvironment(this.environment);

        new AtomicBoolean(false);

        MyExport.shareSetAppName(DeviceInfo.getModel(context));


    }

    @Override
    public final void onNativeMessagePrepared() {

    }

    @Override
    public final void onCloseDynamicLibraryCompleted() {

    }

    @Override
    public final void onStop() {
        this.deviceState = 5;
        this.environment.removeCallback(this);
    }

    @Override
    public final void onVCIFirmwareUpgradeProgressChanged(int i) {

        // Only registered callbacks that are FirmwareUpgradeListener receive progress; other
        // callback types are skipped.
        synchronized (callbackLock) {
            for (VCIDeviceCallback callback : this.callbacks) {
                final FirmwareUpgradeListener listener = callback instanceof FirmwareUpgradeListener ? (FirmwareUpgradeListener) callback : null;
                if (listener != null) {
                    try {
                        // Exceptions from one listener are printed so the remaining listeners
                        // still receive the progress value.
                        listener.onVCIFirmwareUpgradeProgressChanged(i);
                    } catch (final Exception ex) {

                        ex.printStackTrace();

                    }
                }
            }
        }
    }

    @Override
    public final void onZooFirmwareUpgradeProgressChanged(int i) {

        // Same fan-out under callbackLock as the VCI progress method, here for the Zoo progress
        // value.
        synchronized (callbackLock) {
            for (VCIDeviceCallback callback : this.callbacks) {
                final FirmwareUpgradeListener listener = callback instanceof FirmwareUpgradeListener ? (FirmwareUpgradeListener) callback : null;
                if (listener != null) {
                    try {
                        listener.onZooFirmwareUpgradeProgressChanged(i);
                    } catch (final Exception ex) {
                        ex.printStackTrace();

                    }

                }
            }
        }
    }

    /**
     * Device callbacks implementing this receive both progress values; plain VCIDeviceCallback
     * instances receive neither.
     */
    public interface FirmwareUpgradeListener extends VCIDevice.VCIDeviceCallback {
        void onVCIFirmwareUpgradeProgressChanged(int progressBar);

        void onZooFirmwareUpgradeProgressChanged(int progressBar);
    }
}
