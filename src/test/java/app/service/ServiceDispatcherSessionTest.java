package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.dummy.DavmDummyServiceClient;
import app.dummy.DummyServiceClient;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;

import ipc.ServiceTransport;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zaldalin.DummyServiceHelper;

/**
 * The in-process DAVM service as DraroNexContext.initDummyService builds it: a package run through
 * the client starts its session, and the session's messages come back to the client's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDispatcherSessionTest {
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
	private DummyServiceHelper helper;

	@After
	public void tearDown() {
		if (helper != null) {
			helper.engine.release();
		}
	}

	@Test
	public void vinScanEndReachesTheClient() throws Exception {
		DavmDummyServiceClient client = client();
		DiagnosticPackageInfo info = DiagnosticPackageInfo.parseJSON("{\"applicationId\":\"LXH_VINSCAN\",\"schema\":\"SchemaV1\"}");
		assertTrue(client.invokeService("draronex.davm.run", info, ""));

		// the scan begins (type 121, code 2); no VCI answers, so it ends without a VIN (code 3)
		assertEquals("LXH_VINSCAN 121 2", received.poll(10, TimeUnit.SECONDS));
		assertEquals("LXH_VINSCAN 121 3", received.poll(10, TimeUnit.SECONDS));
		assertTrue(client.invokeService("draronex.davm.stop", "LXH_VINSCAN,0", ""));
	}

	/** A CAN frame the collector reports reaches the client as raw data (type 120), as the trace log reads it. */
	@Test
	public void canFrameReachesTheClientRaw() throws Exception {
		DavmDummyServiceClient client = client();
		DiagnosticPackageInfo info = DiagnosticPackageInfo.parseJSON("{\"applicationId\":\"LXH_CANDATACOLL\",\"schema\":\"SchemaV1\"}");
		assertTrue(client.invokeService("draronex.davm.run", info, ""));
		for (int i = 0; i < 100 && received.isEmpty(); i++) {
			com.peldatix.cancollection.CanCollectioner.GetData("7E8", "03 41 0C 1A");
			Thread.sleep(50);
		}
		assertEquals("LXH_CANDATACOLL 120 0", received.poll(10, TimeUnit.SECONDS));
		assertTrue(client.invokeService("draronex.davm.stop", "LXH_CANDATACOLL,0", ""));
	}

	private DavmDummyServiceClient client() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		helper = new DummyServiceHelper(context, 0);
		DavmDummyServiceClient client = new DavmDummyServiceClient(context, new IDummyServiceClientNotify() {
			@Override
			public void onDummyServiceResult(DummyServiceClient c, ServiceInvokeNotification notification) {
				DummyDAVMNotification n = (DummyDAVMNotification) notification;
				received.add(n.getAppId() + " " + n.getMessageType() + " " + n.getMessageCode());
			}

			@Override
			public void onDummyServiceConnected(DummyServiceClient c) {
			}

			@Override
			public void onDummyServiceDisconnected(DummyServiceClient c) {
			}
		}, (ServiceTransport) helper.transport);
		assertTrue(client.bound.get());
		return client;
	}
}
