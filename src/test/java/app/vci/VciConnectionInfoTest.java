package app.vci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.framework.AppContext;
import com.ralmezo.platform.MyExport;

import engine.Vci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PreferenceStore;

/** VCI info: initializing the VCI reads its serial, type and boot version and stores its versions. */
@RunWith(RobolectricTestRunner.class)
public class VciConnectionInfoTest {

	@Test
	public void initializeReadsTheVcisOwnInfo() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		Vci vci = Vci.plugIn();
		assertTrue(MyExport.initConnect(MyExport.COMM_TYPE_SOCKET, vci.address()));
		MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
		VciConnection connection = new VciConnection(RuntimeEnvironment.getApplication());
		assertTrue(connection.initializeVCI());
		assertEquals(vci.serialNumber, connection.serialNumber);
		assertEquals(vci.type, connection.index);
		assertEquals(vci.bootVersion, connection.bootVersion);
		assertEquals(vci.firmwareVersion, PreferenceStore.getInstance("X2Version").getInt("VciVersion", 0));
		assertEquals("9A", PreferenceStore.getInstance("X2Version").getString("VciType", ""));
		MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
	}
}
