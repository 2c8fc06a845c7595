package task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draronex.diagnostic.fwcom.bt.BluetoothScanCallback;
import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One Bluetooth discovery run of BluetoothUtils.startScan: every new device goes to
 * onDeviceFound with utils.foundDevices (the waiting callers); the run ends after the given
 * milliseconds, when discovery finishes, or when cancelScan releases utils.scanLatch, and then
 * reports onScanFinished.
 */
public final class ScanTask implements Runnable {

    public final BluetoothUtils utils;
    public final BluetoothScanCallback callback;
    public final Context context;
    public final int millis;

    public ScanTask(BluetoothUtils utils, BluetoothScanCallback callback, Context context, int millis) {
        this.utils = utils;
        this.callback = callback;
        this.context = context;
        this.millis = millis;
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothUtils.mAdapter;
        if (adapter == null || !adapter.isEnabled()) {
            if (callback != null) {
                callback.onScanFailed(1, "bluetooth is not enabled");
            }
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        utils.scanLatch = latch;
        // utils.foundDevices holds the callers waiting for this scan; it is what the callbacks get.
        final List<BluetoothDevice> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && !seen.contains(device)) {
                        seen.add(device);
                        if (callback != null) {
                            callback.onDeviceFound(device, utils.foundDevices);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    latch.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        try {
            if (!adapter.startDiscovery()) {
                if (callback != null) {
                    callback.onScanFailed(2, "discovery could not start");
                }
                return;
            }
            utils.scanStarted.set(true);
            latch.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            adapter.cancelDiscovery();
            context.unregisterReceiver(receiver);
        }
        if (utils.scanStarted.getAndSet(false) && callback != null) {
            callback.onScanFinished(utils.foundDevices);
        }
    }
}
