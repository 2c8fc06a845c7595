/*
 * Tracks supported USB devices and their permission state on a ScheduleMachine message loop.
 * Callers register vendor/product pairs with addSupportedDevice before onStart. onStart registers
 * a receiver for attach, detach and the custom permission action, then scans devices that are
 * already attached. Both the scan and the receiver turn events into handler messages. Message 100
 * stores the device in connectedDevices under a "vvvv:pppp" hex key, and message 101 removes it.
 * permissionCallback is a one-shot listener that whichever of those messages runs first calls and
 * then clears.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

import com.draronex.diagnostic.framework.ScheduleMachine;

import diag.log.DiagLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbDeviceProvider extends ScheduleMachine {
    public Context context;
    /**
     * Holds lowercase hex "vvvv:pppp" keys from addSupportedDevice. These are compared with keys
     * built the same way from real devices.
     */
    public ArrayList supportedDeviceIds;
    public UsbManager usbManager;
    public UsbEventReceiver usbReceiver;
    /**
     * Uses the same key format as supportedDeviceIds. In the code shown, only handleMessage adds
     * and removes entries.
     */
    public ConcurrentHashMap<String, UsbDevice> connectedDevices;
    /**
     * handleMessage calls it once and clears it. The receiver may also call it for unsupported
     * devices without clearing it.
     */
    public IRequestPermissionResult permissionCallback;
    public UsbDeviceProvider(Context context) {
        // Appends a random suffix from 0 to 999 to the machine name, so separate instances usually
        // get different names.
        super("UsbProvider$" + new Random().nextInt(1000));
        this.context = context;
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        this.connectedDevices = new ConcurrentHashMap<>();
        this.supportedDeviceIds = new ArrayList<>();
    }

    // 100: device usable (permission granted), 101: device gone or permission denied
    @Override
    public final void handleMessage(Message msg) {
        // Both senders shown set obj to the UsbDevice before posting.
        UsbDevice device = (UsbDevice) msg.obj;
        switch (msg.what) {
            case 100:
                if (permissionCallback != null)
                    permissionCallback.onRequestPermissionResult(true);
                permissionCallback = null;
                // Example: vendor 4660 with product 22136 gives the key "1234:5678". If the key is
                // already present, the first stored UsbDevice stays until a 101 removes it.
                String deviceKey = String.format(Locale.ENGLISH, "%04x:%04x", device.getVendorId(), device.getProductId());
                if (!connectedDevices.containsKey(deviceKey))
                    connectedDevices.put(deviceKey, device);
                break;
            case 101:
                if (permissionCallback != null)
                    permissionCallback.onRequestPermissionResult(false);
                permissionCallback = null;
                // Removing a key that is not present is a no-op, so repeated detach or deny events
                // are harmless.
                deviceKey = String.format(Locale.ENGLISH, "%04x:%04x", device.getVendorId(), device.getProductId());
                if (connectedDevices.containsKey(deviceKey))
                    connectedDevices.remove(deviceKey);
                break;
        }
    }

    /**
     * Ignores duplicate pairs and returns this, so calls can be chained before onStart.
     */
    public final UsbDeviceProvider addSupportedDevice(int vendorId, int productId) {
        String deviceKey = String.format(Locale.ENGLISH, "%04x:%04x", vendorId, productId);
        if (!supportedDeviceIds.contains(deviceKey))
            supportedDeviceIds.add(deviceKey);
        return this;
    }
    /**
     * Returns false only when nothing is attached at all. It returns true even if no attached
     * device is supported.
     */
    public final boolean detectDevices() {
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0)
            return false;
        // Staggers the messages for permitted devices, so the first goes out at 0 ms, the second
        // at 1000 ms, the third at 2000 ms, and so on.
        long timeout = 0;
        for (String name : deviceList.keySet()) {
            UsbDevice device = deviceList.get(name);
            if (device != null && isSupportedDevice(device)) {
                DiagLog.ii("%s detect Usb device...", new Object[]{ "UsbDeviceProvider" });
                if (this.usbManager.hasPermission(device)) {
                    DiagLog.ii("%s detect Usb device, permission granted...", new Object[]{ "UsbDeviceProvider" });
                    try {
                        Message msg = getScheduleHandler().obtainMessage();
                        msg.obj = device;
                        msg.what = 100;
                        getScheduleHandler().sendMessageDelayed(msg, timeout);
                        timeout += 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DiagLog.ii("%s detect Usb device, permission denied...", new Object[]{ "UsbDeviceProvider" });
                    // Posts no message here. The result comes back as the permission broadcast,
                    // which UsbEventReceiver only sees after onStart has registered it.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.peldatix.usb.USB_PERMISSION"), 0);
                    this.usbManager.requestPermission(device, pendingIntent);
                }
            }
        }
        return true;
    }
    public final boolean isSupportedDevice(UsbDevice device) {
        // Any device with vendor id 10473 is accepted whatever its product id, even if its key is
        // not in the list.
        if (device != null && device.getVendorId() == 10473)
            return true;
        if (device == null)
            return false;
        String deviceKey = String.format(Locale.ENGLISH, "%04x:%04x", device.getVendorId(), device.getProductId());
        return supportedDeviceIds.contains(deviceKey);
    }
    @Override
    public final void onStart() {
        // If no supported ids are registered, no receiver is registered and no scan runs.
        if (supportedDeviceIds.size() == 0)
            return;
        this.usbReceiver = new UsbEventReceiver();
        IntentFilter intentFilter = new IntentFilter("com.peldatix.usb.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        this.context.registerReceiver(this.usbReceiver, intentFilter);
        DiagLog.ii("%s started...", new Object[]{ "UsbDeviceProvider" });
        super.onStart();
        // The scan runs last, after the receiver is registered, so the permission replies to
        // requests it makes are caught.
        detectDevices();
    }
    @Override
    public final void onStop() {
        this.context.unregisterReceiver(usbReceiver);
        super.onStop();
        DiagLog.ii("%s stopped...", new Object[]{ "UsbDeviceProvider" });
    }
    public final class UsbEventReceiver extends BroadcastReceiver {
        public UsbDeviceProvider provider = UsbDeviceProvider.this;
        @Override
        public final void onReceive(Context context, Intent intent) {
            Message msg = null;
            String action = intent.getAction();
            // The device is read from the "device" extra and cast to UsbDevice.
            final UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
            try {
                DiagLog.ii("%s receive action %s", new Object[]{ "UsbDeviceProvider", action });
                if (provider.isSupportedDevice(device)) {
                    msg = provider.getScheduleHandler().obtainMessage();
                    msg.obj = device;
                } else {
                    // For an unsupported device, the callback is only told true when one is
                    // pending and permission is already held. It is not cleared here.
                    if (provider.permissionCallback == null || !provider.usbManager.hasPermission(device)) {
                        DiagLog.ee("%s receive a unavailable device...", new Object[]{ "UsbDeviceProvider" });
                        return;
                    }
                    provider.permissionCallback.onRequestPermissionResult(true);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // msg stays null if an exception was thrown before it was obtained, so nothing is
            // sent.
            if (msg == null)
                return;
            if (action.equals("com.peldatix.usb.USB_PERMISSION")) {
                if (intent.getBooleanExtra("permission", false)) {
                    DiagLog.ii("%s receiver usb permission granted...", new Object[]{ "UsbDeviceProvider" });
                    msg.what = 100;
                } else {
                    DiagLog.ii("%s receiver usb permission denied...", new Object[]{ "UsbDeviceProvider" });
                    msg.what = 101;
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                // If an attached device lacks permission, no message is sent now. Permission is
                // requested, and the reply comes back through the permission action branch above.
                if (provider.usbManager.hasPermission(device)) {
                    DiagLog.ii("%s receiver usb device attached, permission granted...", new Object[]{ "UsbDeviceProvider" });
                    msg.what = 100;
                } else {
                    DiagLog.ii("%s receiver usb device attached, permission denied...", new Object[]{ "UsbDeviceProvider" });
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(provider.context, 0, new Intent("com.peldatix.usb.USB_PERMISSION"), 0);
                    provider.usbManager.requestPermission(device, pendingIntent);
                    msg.what = -1;
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                DiagLog.ii("%s receiver usb device detached...", new Object[]{ "UsbDeviceProvider" });
                msg.what = 101;
            } else {
                msg.what = -1;
            }
            // Actions marked -1 fail this check and are dropped.
            if (msg.what >= 100)
                try {
                    // Removing pending messages with the same code collapses a burst of events
                    // into the latest one. This also cancels staggered 100 messages from
                    // detectDevices that are still queued.
                    if (provider.getScheduleHandler().hasMessages(msg.what))
                        provider.getScheduleHandler().removeMessages(msg.what);
                    // A grant (100) is delayed by 1500 ms, while a removal (101) is handled at
                    // once.
                    provider.getScheduleHandler().sendMessageDelayed(msg, (msg.what == 100) ? 1500L : 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
    /**
     * Callback pair that receives the provider and the affected device when a device becomes
     * enabled or disabled.
     */
    public interface IUsbDeviceReceiver {
        void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device);
        void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device);
    }
}
