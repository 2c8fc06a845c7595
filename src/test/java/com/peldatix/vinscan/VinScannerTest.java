package com.peldatix.vinscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import callback.ResultCallback;

import com.ralmezo.platform.MyExport;

import engine.Vci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** VIN scan: the VIN the vehicle gives through the VCI on the socket channel reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class VinScannerTest {

	@Test
	public void scanReportsTheVehicleVinThenCompletes() throws Exception {
		Vci vci = Vci.plugIn();
		assertTrue(MyExport.initConnect(MyExport.COMM_TYPE_SOCKET, vci.address()));
		MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
		final List<String> vins = new ArrayList<>();
		final CountDownLatch completed = new CountDownLatch(1);
		VinScanner.setContent(RuntimeEnvironment.getApplication(), "en-US");
		VinScanner.setNotify(new ResultCallback() {
			@Override
			public void onMessage(String message) {
				vins.add(message);
			}

			@Override
			public void onComplete() {
				completed.countDown();
			}
		});
		VinScanner.start(RuntimeEnvironment.getApplication().getFilesDir().getPath());
		assertTrue(completed.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(vci.vin), vins);
		MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
	}
}
