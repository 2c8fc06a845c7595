/*
 * A process-wide singleton that receives USB attach and detach events, tracks a connected flag and
 * holds one active Kc501UsbDevice reference. Each event is handled under a lock on the class and
 * then forwarded to every receiver in the copy-on-write list, which can change while it is being
 * iterated. Detaching a device that AdasProfileStore recognises as a VCI clears connected and
 * reports state 1 with an IOException to stateListener. Any detach stops and drops the active
 * device.
 */
package app.vci;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider.IUsbDeviceReceiver;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.settings.AdasProfileStore;

import diag.log.DiagLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * KC501设备支持单例管理类
 */
public final class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {
	/**
	 * Holder idiom: the JVM creates INSTANCE once, on first use of the holder class.
	 */
	public static final class InstanceHolder {
		public static final UsbDeviceManager INSTANCE = new UsbDeviceManager();
	}

	/**
	 * 是否连接状态
	 */
	public boolean connected;
	/**
	 * 设备状态变化监听器
	 */
	public IClientStateListener stateListener;
	/**
	 * usb接收器
	 */
	public CopyOnWriteArrayList<IUsbDeviceReceiver> receivers;
	/**
	 * 当前激活设备实例
	 */
	public Kc501UsbDevice activeDevice;

	public UsbDeviceManager() {
		DiagLog.dd("%s usb device manager init...", "UsbDeviceManager");
		this.receivers = new CopyOnWriteArrayList<>();
	}

	@Override
	public final void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device) {
		DiagLog.dd("%s on usb device disabled...", "UsbDeviceManager");

		synchronized(UsbDeviceManager.class) {
			if (AdasProfileStore.isAltVciDevice(device) || AdasProfileStore.isVciDevice(device)) {
				this.connected = false;
				if (this.stateListener != null) {
					this.stateListener.onDeviceState(1, new IOException("error->usb connect break！"));
				}
			}

			Iterator itr = this.receivers.iterator();

			while(itr.hasNext()) {
				IUsbDeviceReceiver receiver = (IUsbDeviceReceiver)itr.next();
				if (receiver != null) {
					receiver.onUsbDeviceDisabled(provider, device);
				}
			}

			// Runs after the receivers are notified, and for every detached device, not only VCI
			// ones.
			if (this.activeDevice != null) {
				this.activeDevice.stop();
				this.activeDevice = null;
			}


		}
	}

	@Override
	public final void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device) {
		synchronized(UsbDeviceManager.class) {
			DiagLog.dd("%s on usb device enabled...", "UsbDeviceManager");

			// VCI devices are only logged here. Any other device replaces the active one, and the
			// previous instance is stopped before its reference is lost.
			if (AdasProfileStore.isVciDevice(device) || AdasProfileStore.isAltVciDevice(device)) {
				Log.d("UsbDeviceManager", "usb enabled,start usb " + " DeviceName=" + device.getDeviceName());
			} else {
				if (this.activeDevice != null) {
					this.activeDevice.stop();
				}

				// Construct the kc501 device instance.
				this.activeDevice = new Kc501UsbDevice(device);
			}

			// Receivers hear about every enabled device, whether or not it became the active
			// device.
			Iterator itr = this.receivers.iterator();

			while(itr.hasNext()) {
				IUsbDeviceReceiver receiver = (IUsbDeviceReceiver)itr.next();
				if (receiver != null) {
					receiver.onUsbDeviceEnabled(provider, device);
				}
			}


		}
	}
}
