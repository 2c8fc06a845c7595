package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.draronex.diagnostic.framework.AppContext;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** A frame written over BLE reaches the VCI whole, one 20-byte chunk at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleConnectionTest.OneWriteAtATimeGatt.class)
public class BleConnectionTest {

	/** GATT as Android runs it: a write is refused while one is pending; its completion comes later. */
	@Implements(BluetoothGatt.class)
	public static class OneWriteAtATimeGatt extends ShadowBluetoothGatt {
		static final ByteArrayOutputStream received = new ByteArrayOutputStream();
		@RealObject private BluetoothGatt gatt;
		private boolean pending;

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (pending) {
				return false;
			}
			pending = true;
			received.write(characteristic.getValue(), 0, characteristic.getValue().length);
			new Handler(Looper.getMainLooper()).post(() -> {
				pending = false;
				getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
			});
			return true;
		}
	}

	@Test
	public void frameWrittenWithoutResponseArrivesWhole() {
		AppContext.init(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BleConnection connection = new BleConnection();
		String address = "00:11:22:33:44:55";
		assertTrue(connection.connect(address));

		// the VCI's service: a write characteristic without response and a notify one
		BleClient client = BleClient.getInstance();
		BluetoothGattService service = new BluetoothGattService(client.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(client.writeCharUuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(client.notifyCharUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(client.gatt).addDiscoverableService(service);
		shadowOf(client.gatt).notifyConnection(address);
		assertTrue(connection.isConnected());

		byte[] frame = new byte[45];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) i;
		}
		assertTrue(connection.write(frame));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(frame, OneWriteAtATimeGatt.received.toByteArray());
	}
}
