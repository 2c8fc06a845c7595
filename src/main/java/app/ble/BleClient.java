/*
 * Holds the state of one BLE GATT link, shared through a lazily created singleton: the adapter,
 * the open GATT handle, the write and notify characteristics, an outgoing chunk queue and a static
 * incoming byte queue. Its GattCallback drives setup in order. A connected state starts service
 * discovery, discovery picks the two characteristics and enables notifications, and the result of
 * the notification descriptor write goes to the ConnectCallback on the main thread. Outgoing
 * chunks go one at a time, each write completion sending the next. Notified bytes are appended to
 * receivedBytes under the static lock, and one waiter on dataAvailable is signalled.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draronex.diagnostic.fwcom.bt.ble.ConnectCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BleClient {
    /**
     * Created by the synchronized getInstance; BleConnection and the runnables all reach the
     * client through it, so its fields carry state from one connection attempt to the next.
     */
    public static BleClient instance;

    public Context context;

    // 蓝牙管理类
    public BluetoothAdapter adapter;

    /**
     * Set by BleConnection.connect and not cleared by clearState. The GattCallback methods act on
     * this field rather than on their gatt argument.
     */
    public BluetoothGatt gatt;

    // GATT连接回调
    public GattCallback gattCallback;

    // 回调类
    public ConnectCallback callback;
    /**
     * Bound to the main looper. BleConnection.connect removes everything queued on it before
     * posting the timeout, which also drops success or failure runnables still waiting from an
     * earlier attempt.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public HashMap<String, Map<String, BluetoothGattCharacteristic >> serviceCharacteristics = new HashMap<>();

    // 写操作的队列
    public ArrayList<byte []> writeQueue = new ArrayList<>();

    /**
     * BleConnection.close sets this so the STATE_DISCONNECTED that follows reports no failure. A
     * new STATE_CONNECTED sets it back to false.
     */
    public boolean userDisconnected = false;

    // 可写服务FEE7，提供写操作接口
    public BluetoothGattCharacteristic writeChar = null;

    // 可通知的通道，接收操作
    public BluetoothGattCharacteristic notifyChar = null;

    /**
     * The service is matched by a lowercase string comparison in onServicesDiscovered, and the two
     * characteristic UUIDs by equals.
     */
    public UUID serviceUuid = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    public UUID writeCharUuid = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    public UUID notifyCharUuid = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so its contents outlive any single connection. Each notified value is appended one
     * byte at a time, and clearState and close empty it.
     */
    public static ConcurrentLinkedQueue<Byte> receivedBytes = new ConcurrentLinkedQueue<>();

    /**
     * The queue is thread-safe by itself. The lock is needed because Condition.signal may only be
     * called while the lock is held, and readers wait on dataAvailable under it.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition dataAvailable = lock.newCondition();

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized BleClient getInstance() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    /**
     * Resets only per-connection data. gatt, callback and userDisconnected are left as they are,
     * so a later connect can still close the old handle.
     */
    public void clearState() {
        writeChar = null;
        notifyChar = null;
        serviceCharacteristics.clear();
        receivedBytes.clear();
        writeQueue.clear();
    }

    // GATT连接回调
    public final class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("BleClient", "onConnectionStateChange。。。" + status + "," + newState);
            // A fresh link counts as not user-closed, so a later unexpected drop reports failure
            // again.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                userDisconnected = false;
                // 发现服务是异步操作，此方法执行完后去执行discoverServices()，之后回调onServicesDiscovered()
                BleClient.this.gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // State is cleared on every disconnect, but onFailed is sent only when the drop
                // did not come from close.
                clearState();
                if (!userDisconnected) {
                    notifyFailed(BleClient.this);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ignores descriptor writes for other characteristics, and any that finish before
            // discovery has set notifyChar.
            if (notifyChar == null || !descriptor.getCharacteristic().getUuid().equals(notifyChar.getUuid())) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (callback != null) {
                    // Success is the moment notifications are enabled; for BleConnection this is
                    // the point where isConnected first becomes true, because both characteristics
                    // are already set.
                    runOnMain(new ConnectSuccessRunnable(BleClient.this));
                }
            } else {
                notifyFailed(BleClient.this);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Delegates to the base class and stores nothing, so read results never reach
            // receivedBytes.
            super.onCharacteristicRead(gatt, characteristic, status);
        }



        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            // With or without response, the next 20-byte chunk goes out only after the previous
            // one completes, keeping one write in flight.
            if (characteristic.getUuid().equals(writeChar.getUuid())) {
                // The outcome of the finished write does not matter here: any status moves on to
                // the next chunk, and an empty queue ends the sequence.
                if (writeQueue.size() > 0) {
                    // Example: a 45-byte payload is queued as 20, 20 and 5 bytes. write sends the
                    // first; this callback sends the second, then the third, and then finds the
                    // queue empty.
                    writeChar.setValue(writeQueue.get(0));
                    BleClient.this.gatt.writeCharacteristic(writeChar);
                    writeQueue.remove(0);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Copies the notified value into the shared queue byte by byte, in arrival order.
            if (characteristic.getUuid().equals(notifyChar.getUuid())) {
                byte[] stream = characteristic.getValue();
                try {
                    // Taken inside the try so the finally always unlocks. signal wakes at most one
                    // waiting reader per notification.
                    lock.lock();
                    for (int i = 0; i < stream.length; i++) {
                        receivedBytes.add(stream[i]);
                    }
                    dataAvailable.signal();  // 添加数据后发信号
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGatt clientGatt = BleClient.this.gatt;
            // Returns without reporting anything if the handle is gone or discovery failed. The
            // pending ConnectTimeoutTask then finds no characteristics and reports the failure.
            if (clientGatt == null || status != BluetoothGatt.GATT_SUCCESS) return;
            List<BluetoothGattService> services = clientGatt.getServices();
            int n = services.size();
            Log.e("--->", "发现蓝牙服务。。。" + n);
            // 获取所有的服务
            for (int i = 0; i < n; i++) {
                BluetoothGattService service = services.get(i);
                String uuid = service.getUuid().toString().toLowerCase();
                // Both sides are full 36-character lowercase UUID strings, so endsWith matches
                // only the identical UUID.
                if (uuid.endsWith(serviceUuid.toString().toLowerCase())) {
                    List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : chars) {
                        Log.e("--->", ("服务。。。" + characteristic.getUuid().toString()));
                        if (characteristic.getUuid().equals(writeCharUuid)) {
                            // The characteristic is kept only if it supports a write with or
                            // without response. Otherwise writeChar stays null and isConnected
                            // stays false.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                                    (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                writeChar = characteristic;
                            }
                        }
                        if (characteristic.getUuid().equals(notifyCharUuid)) {
                            notifyChar = characteristic;
                            Log.e("--->", "获取读服务成功。。。");
                            // Turns notification on locally only. The peer starts sending only
                            // after the descriptor write below succeeds. The boolean result of
                            // this call is not checked.
                            BleClient.this.gatt.setCharacteristicNotification(notifyChar, true);
                            // 下面这个是为了使onCharacteristicChanged()或者onCharacteristicRead()被调用
                            List<BluetoothGattDescriptor> list = notifyChar.getDescriptors();
                            boolean writeResult = false;
                            // Only the client configuration descriptor gets ENABLE_NOTIFICATION_VALUE;
                            // success is reported when its write completes. A characteristic without
                            // it leaves writeResult false and reports failure.
                            for (BluetoothGattDescriptor descriptor : list) {
                                if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) continue;
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                writeResult = BleClient.this.gatt.writeDescriptor(descriptor);
                                break;
                            }
                            if (!writeResult) {
                                notifyFailed(BleClient.this);
                            }
                        }
                        // Stops scanning this service's characteristics once both are set; the
                        // loop over services still continues.
                        if (writeChar != null && notifyChar != null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public void runOnMain(Runnable runnable) {
        // Runs the task at once when already on the main thread, otherwise posts it. Either way,
        // callback methods run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (mainHandler != null) mainHandler.post(runnable);
        }
    }

    /**
     * Does nothing when no callback is registered; otherwise ConnectFailedRunnable calls onFailed
     * on the main thread.
     */
    public static void notifyFailed(BleClient manager) {
        if (manager.callback != null) {
            manager.runOnMain(new ConnectFailedRunnable(manager));
        }
    }
}
