/*
 * VCIDetector that enables port types 2 and 16, plus 8 unless the device is a wild-serials device,
 * and also listens to channel state. When a channel closes it tells every registered detector
 * listener the channel type and current channels, detaches itself from that channel and requests a
 * new detection; an opened channel is reported through notifyAttached. btChannel holds the
 * Bluetooth channel so that closeChannel can close it.
 */
package app.vci;

import android.annotation.SuppressLint;
import android.content.Context;

import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.ProfileManager;

import diag.log.DiagLog;

import java.util.Objects;

public final class LegacyVciDetector extends VCIDetector implements IVCIChannelStateListener {

    public BluetoothConnection btChannel;

    public ProfileManager userProfile;

    @Override
    public final void runDetect(int n) {
        // Only checks that the UsbDeviceManager singleton exists and then logs the usb-empty
        // message; no detection happens here.
        Objects.requireNonNull(UsbDeviceManager.InstanceHolder.INSTANCE);
        DiagLog.ee("%s detect usb, usb is empty...", "LegacyVCIDetector");
    }

    @Override
    public final void onVCIChannelClosed(AbstractVCIChannel abstractVCIChannel, VCIDevice.ChannelCloseInfo channelCloseInfo) {

        final int channelType = abstractVCIChannel.channelType;

        synchronized (this.listenerLock) {
            // The loop holds listenerLock throughout, and a failing listener is printed and
            // skipped so the rest are still told.
            for (VCIDetector.IVCIDetectorEventListener iVCIDetectorEventListener : this.listeners) {
                try {
                    iVCIDetectorEventListener.onVCIDetached(channelType, this.channels);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Removed before redetecting, so the closed channel no longer calls back into this
        // detector.
        abstractVCIChannel.removeStateListener(this);

        this.detectImmediately(500L, false);
    }

    @Override
    public final void onVCIChannelOpened(final AbstractVCIChannel abstractVCIChannel) {
        this.notifyAttached(abstractVCIChannel.channelType);
    }

    @SuppressLint("WrongConstant")
    public LegacyVciDetector(Context applicationContext, ProfileManager userProfile) {
        super(applicationContext);

        this.userProfile = userProfile;

        this.enablePortType(2);

        this.enablePortType(16);

        // usb放最后
        if (!DeviceInfo.isWildSerialsDevice()) {
            this.enablePortType(8);
        }
    }

    public final void closeChannel() {
        final AbstractVCIChannel virtualCanInterfaceChannel = this.btChannel;
        if (virtualCanInterfaceChannel != null) {
            virtualCanInterfaceChannel.close();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
