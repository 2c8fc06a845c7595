package engine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the stand-in for the VCI: its Bluetooth SPP side. Robolectric's BluetoothDevice shadow,
 * plus the insecure RFCOMM socket the app's BluetoothSocketClient opens; when the device is the
 * paired VCI (the address Vci.pairBluetooth gave; its name is the VCI's serial number), the socket's two pipes
 * are served by that VCI, so the app's own Bluetooth channel (BluetoothComm) reaches it.
 */
@Implements(BluetoothDevice.class)
public class ShadowVciBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	/** The paired VCI tells its serial number as its name, to every object for its address. */
	@Implementation
	@Override
	protected String getName() {
		Vci vci = Vci.plugged();
		if (vci != null && device.getAddress().equalsIgnoreCase(vci.bluetoothAddress)) return vci.serialNumber;
		return super.getName();
	}

	/**
	 * The VCI, as a real device, gives a new socket for each connect (a closed socket does not
	 * connect again). No other device is in range: its connect fails as an absent device's does
	 * (Robolectric's one socket for the whole process would connect to nothing, and a read on it
	 * would never end, not even when it is closed).
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		Vci vci = Vci.plugged();
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket pipes = Shadow.extract(socket);
		if (vci == null || !device.getAddress().equalsIgnoreCase(vci.bluetoothAddress)) {
			pipes.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
			socket.close();
			return socket;
		}
		vci.attach(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
		return socket;
	}
}
