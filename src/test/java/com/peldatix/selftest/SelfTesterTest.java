package com.peldatix.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Self test: the VCI's item list comes first, then each item's result, a failing one included. */
@RunWith(RobolectricTestRunner.class)
public class SelfTesterTest {

	@Test
	public void itemsThenEachResult() throws Exception {
		Vci vci = Vci.plugIn();
		vci.failingItems = "3";
		assertTrue(MyExport.initConnect(MyExport.COMM_TYPE_SOCKET, vci.address()));
		MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
		final List<String> results = new ArrayList<>();
		final CountDownLatch last = new CountDownLatch(1);
		SelfTester tester = new SelfTester(RuntimeEnvironment.getApplication(), (item, code, result) -> {
			results.add(code == 0 ? item : code + "=" + result);
			if (code == 4) last.countDown();
		});
		tester.startSelfTest();
		assertTrue(last.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(String.join("|", vci.selfTestItems), "1=true", "2=true", "3=false", "4=true"), results);
		MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
	}
}
