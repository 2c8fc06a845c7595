/*
 * Wraps the default Bluetooth adapter, held in a static field, to turn the radio on or off, find
 * one device by address, list bonded devices, bond with a device, and run or cancel discovery.
 * scan blocks its caller: it registers a temporary ACTION_FOUND receiver on the application
 * context, starts discovery, waits on a latch until the address matches or the timeout passes,
 * then stops discovery and unregisters. createBond registers a BondingReceiver, which reports to a
 * BondingCallback and unregisters itself once bonding ends. The instance methods startScan and
 * cancelScan share the public fields scanLatch, scanStarted and foundDevices with the ScanTask
 * that startScan runs on a new thread, passing it this instance.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import task.ScanTask;

/**
 * 【描述】：蓝牙工具类
 * - 打开蓝牙
 * - 关闭蓝牙
 * - 扫描蓝牙设备
 * - 取消扫描
 * - 配对蓝牙设备
 */
@SuppressLint("MissingPermission")
public final class BluetoothUtils {
    /**
     * Read once when the class loads and null on hardware without Bluetooth, which is why the
     * methods check it before use.
     */
    public static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * 扫描蓝牙设备的同步锁
     */
    public CountDownLatch scanLatch = null;
    /**
     * 扫描状态
     */
    public AtomicBoolean scanStarted = new AtomicBoolean(false);
    public ArrayList foundDevices = new ArrayList<Object>();
    /**
     * 配对蓝牙设备监听器
     */
    public interface BondingCallback {
        void onBonded();

        void onError(String message);
    }


    /**
     * 蓝牙开关
     *
     * @return true：成功，false：失败
     */
    public static boolean openBluetoothEnabled() {
        // enable() only requests the change, so true means the request was accepted, not that the
        // radio is already on.
        return mAdapter != null && mAdapter.enable();
    }

    /**
     * 蓝牙关闭
     *
     * @return true：已关闭，false：操作失败
     */
    public static boolean closeBluetoothEnabled() {
        return mAdapter != null && mAdapter.disable();
    }

    /**
     * 是否已打开蓝牙
     */
    public static boolean isBluetoothEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * 根据配置扫描指定的蓝牙
     *
     * @param address   扫描的蓝牙设备 MAC
     * @param scanning 扫描的超时时间 单位: ms
     * @return 找到的设备，未找到时为 null
     */
    public static BluetoothDevice scan(final String address, int scanning) {
        // Discovery needs the radio on, so with no adapter or a disabled one this returns null at
        // once without waiting.
        if (mAdapter == null || !mAdapter.isEnabled())
            return null;
        //稍后扫描的设备
        final BluetoothDevice[] targetDevice = {null};
        // A one-element array lets the anonymous receiver hand the match back, because locals it
        // captures must be effectively final; a latch of count 1 wakes the waiting thread on the
        // first match.
        final CountDownLatch latch = new CountDownLatch(1);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            @SuppressLint("MissingPermission")
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only an exact, case-sensitive string match on the address counts, and a
                    // device reporting a null address is skipped.
                    if (device.getAddress() != null) {
                        if (device.getAddress().equals(address)) {
                            targetDevice[0] = device;
                            // Discovery is stopped as soon as the target appears, so the radio
                            // stops searching before the waiting thread even wakes.
                            mAdapter.cancelDiscovery();
                            latch.countDown();
                        }
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast can
        // arrive unheard.
        AppContext.getContext().registerReceiver(receiver, filter);
        mAdapter.startDiscovery();
        try {
            // Returns at the first match or after `scanning` ms, whichever comes first; with 10000
            // and a match at 3 s it wakes after about 3 s, and a timeout leaves targetDevice[0]
            // null.
            latch.await(scanning, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers further up can still see it; the cleanup
            // below runs anyway.
            Thread.currentThread().interrupt();
        }
        // Cleanup runs after any kind of wake-up, so a timeout or an interrupt still stops
        // discovery and removes the receiver.
        mAdapter.cancelDiscovery();
        AppContext.getContext().unregisterReceiver(receiver);
        return targetDevice[0];
    }

    /**
     * 是否正在扫描蓝牙设备
     */
    public static boolean isDiscovering() {
        boolean ret = mAdapter != null && mAdapter.isDiscovering();
        return ret;
    }
    /**
     * 是否正在扫描蓝牙设备
     */
    public static boolean isScanning() {
        return isDiscovering();
    }

    /**
     * 获取已匹配的蓝牙设备列表
     */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        if (mAdapter == null) {
            return devices;
        }
        Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            devices.add(device);
        }
        return devices;
    }

    /**
     * 配对蓝牙设备
     *
     * @param context  全局应用程序上下文
     * @param device   蓝牙设备
     * @param callback 配对回调
     */
    public static void createBond(Context context, BluetoothDevice device, BondingCallback callback) {
        if (mAdapter == null || device == null) {
            Log.e("BluetoothUtils", "BluetoothAdapter or device is null");
            return;
        }
        // An already-bonded device registers no receiver and gets onBonded at once, on the calling
        // thread.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            BondingReceiver receiver = new BondingReceiver(callback);
            // Binding the device makes the receiver drop bond changes that belong to other
            // devices.
            receiver.device = device;
            // Registered before createBond so the first state change is not missed;
            // BondingReceiver unregisters itself when bonding succeeds or fails.
            context.registerReceiver(receiver, filter);

            boolean result = device.createBond();
            // false means bonding never started, so no broadcast will end it; the receiver is
            // removed here and the error is reported at once.
            if (!result) {
                Log.e("BluetoothUtils", "Failed to start bonding");
                context.unregisterReceiver(receiver);
                callback.onError("Failed to start bonding");
            }
        } else {
            Log.d("BluetoothUtils", "Device is already bonded");
            callback.onBonded();
        }
    }

    /**
     * 蓝牙广播接收器，用于接收配对状态变化
     */
    public static final class BondingReceiver extends BroadcastReceiver {
        public BondingCallback callback;
        private BluetoothDevice device;

        public BondingReceiver(BondingCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // ERROR is the default when an extra is missing, so such a broadcast matches
                // neither branch below and is ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && !device.equals(changed)) {
                    return;
                }

                // Only changes that leave BOND_BONDING produce a result; all others return early
                // and keep the receiver registered. Changes on devices other than the one being
                // bonded are ignored.
                if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
                    Log.d("BluetoothUtils", "Bonding successful");
                    callback.onBonded();
                } else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDING) {
                    Log.e("BluetoothUtils", "Bonding failed");
                    callback.onError("Bonding failed");
                } else {
                    return;
                }
                // 解除注册
                context.unregisterReceiver(this);
            }
        }
    }

    /**
     * 扫描蓝牙设备
     *
     * @param context  全局应用程序上下文
     * @param second   扫描时长
     * @param callback 扫描回调
     */
    public final void startScan(Context context, int millis, BluetoothScanCallback callback) {
        if (mAdapter == null) {
            return;
        }
        // No new thread starts while the adapter is already discovering, whoever started it,
        // including a running scan call.
        boolean scanning = mAdapter.isDiscovering();
        Log.d("BluetoothUtils", "scan->" + scanning);
        if (scanning) {
            // 扫描中
            return;
        }
        // 重置同步信号
        this.scanStarted.set(false);
        // 开启线程执行扫描
        new Thread(new ScanTask(this, callback, context, millis)).start();
    }

    /**
     * 中断扫描设备
     */
    public final void cancelScan() {
        if (mAdapter == null) {
            return;
        }
        // Discovery is cancelled only if it is running; scanLatch is counted down so a thread
        // waiting on it wakes early, and it stays null until something assigns it.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        if (null != scanLatch) {
            scanLatch.countDown();
        }
    }
}
