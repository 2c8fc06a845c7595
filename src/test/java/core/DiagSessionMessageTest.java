package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.draronex.diagnostic.davm.DAVMService;
import com.draronex.diagnostic.framework.IClientInterface;
import com.draronex.diagnostic.framework.InterfaceClientRecord;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import diagsession.DiagSessionV2;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A package's messages go through the session's handler list (session control, developer log,
 * notification) to the client registered with the DAVM service, as DAVMServiceImpl runs the
 * built-in VIN scan package.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagSessionMessageTest {
	private final LinkedBlockingQueue<DAVMNotification> received = new LinkedBlockingQueue<>();
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private DefaultEventExecutorGroup executors;
	private DiagSessionV2 session;

	@Before
	public void setUp() throws Exception {
		DAVMService service = Robolectric.buildService(DAVMService.class).create().get();
		IClientInterface client = new IClientInterface() {
			private final Binder binder = new Binder();

			@Override
			public void serviceNotify(String notify) {
				DAVMNotification n = DAVMNotification.fromCustomizedString(notify);
				seen.add(n.getMessageType() + " " + n.getMessageCode());
				received.add(n);
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}
		};
		assertTrue(service.serviceImpl.register(7, "ui", client));
		InterfaceClientRecord record = service.serviceImpl.client;

		DiagnosticPackageInfo info = DiagnosticPackageInfo.parseJSON("{\"applicationId\":\"LXH_VINSCAN\",\"schema\":\"SchemaV1\"}");
		executors = new DefaultEventExecutorGroup(3);
		session = new DiagSessionV2(RuntimeEnvironment.getApplication(), record.clientId, info, executors, 2);
		session.record = record;
	}

	@After
	public void tearDown() throws Exception {
		if (session.isRunning()) {
			awaitScanEnd();
		}
		session.stop();
		executors.shutdownGracefully();
	}

	/**
	 * The VIN scan the session runs ends (121, 3) before the session is stopped.
	 */
	private void awaitScanEnd() throws InterruptedException {
		for (int i = 0; i < 300 && !seen.contains("121 3"); i++) {
			SystemClock.sleep(10);
			Thread.sleep(20);
		}
	}

	/**
	 * The client's notifier polls its queue every 10 ms of the (paused) clock, so the clock is
	 * moved on while waiting.
	 */
	private DAVMNotification next(int type, int code) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			SystemClock.sleep(10);
			DAVMNotification n = received.poll(20, TimeUnit.MILLISECONDS);
			if (n != null && n.getMessageType() == type && n.getMessageCode() == code) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void packageMessagesReachTheClientButLogMessagesDoNot() throws Exception {
		assertTrue(session.start());
		// the writer-ready control message reaches the client
		DAVMNotification ready = next(0, 1);
		assertNotNull(ready);
		assertEquals("LXH_VINSCAN", ready.getAppId());

		DiagMessage log = DiagMessage.obtain();
		log.type = 2;
		log.code = 2;
		log.content = "engine log".getBytes("UTF-8");
		log.length = (short) log.content.length;
		session.queue.offer(log);
		session.post(9, "AB");

		DAVMNotification result = next(121, 9);
		assertNotNull(result);
		assertEquals("4142", result.getMessageContent());
		assertFalse(seen.contains("2 2"));
	}

	@Test
	public void controlMessageStopsTheSession() throws Exception {
		assertTrue(session.start());
		assertNotNull(next(0, 1));
		awaitScanEnd();

		DiagMessage control = DiagMessage.obtain();
		control.type = 1;
		control.code = 1;
		control.content = new byte[] {0};
		control.length = 1;
		session.queue.offer(control);

		long end = System.currentTimeMillis() + 5000;
		while (session.isRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(session.isRunning());
		assertNull(next(1, 1));
	}

	@Test
	public void aScanWithoutAVehicleDoesNotRepeatTheLastVin() throws Exception {
		assertTrue(session.start());
		awaitScanEnd();
		// the vehicle of that run, as the scanner reports it
		session.onMessage("1M8GDM9AXKP042788");
		session.stop();
		seen.clear();
		received.clear();

		// no vehicle now: the next scan ends with no VIN, which travels as the text null
		assertTrue(session.start());
		DAVMNotification end = next(121, 3);
		assertNotNull(end);
		assertEquals("null", end.getMessageContent());
	}
}
