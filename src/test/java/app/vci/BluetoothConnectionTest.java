package app.vci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.framework.AppContext;

import engine.Vci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

/** VCI info: the paired VCI, opened over Bluetooth, gives its serial, type and versions. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

	@Test
	public void openedChannelReadsTheVcisOwnInfo() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		Vci vci = Vci.plugIn();
		String address = Vci.pairBluetooth();
		BluetoothConnection channel = new BluetoothConnection(RuntimeEnvironment.getApplication(), address);
		assertTrue(channel.open());
		assertTrue(channel.isAvailable(true));
		assertEquals(vci.serialNumber, channel.serialNumber);
		assertEquals(vci.type, channel.index);
		assertEquals(vci.bootVersion, channel.bootVersion);
		assertEquals(vci.firmwareVersion, PreferenceStore.getInstance("X2Version").getInt("VciVersion", 0));
		assertEquals("9A", PreferenceStore.getInstance("X2Version").getString("VciType", ""));
		channel.close();
	}
}
