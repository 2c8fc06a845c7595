package com.draronex.appcore.zoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.draronex.appcore.diagnosis.DiagnosisContext;
import com.draronex.appcore.diagnosis.ZooHandler;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dummy.DavmDummyServiceClient;
import app.vci.PacketFrame;
import io.netty.buffer.Unpooled;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Zoo frame type 7 (HTTP transfer): the package asks for a file by URL, the app downloads it from
 * a server on 127.0.0.1 and answers the frame with 0 (saved) or 3 (failed).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransferProcessorTest {

	private HttpServer server;
	private DiagnosisContext diagnosis;
	private final byte[] content = "<prg>online data</prg>".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/OnlinePrgData/A1.xml", exchange -> {
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		});
		server.createContext("/OnlinePrgData/C3.xml", exchange -> {
			// no length given: the body is sent chunked
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		});
		server.start();
		diagnosis = new DiagnosisContext();
		diagnosis.context = RuntimeEnvironment.getApplication();
		diagnosis.initialized = true;
		diagnosis.buffer = Unpooled.buffer();
		diagnosis.davmParameter = new DAVMParameter();
		diagnosis.davmClient = new DavmDummyServiceClient(diagnosis.context, null, null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void fileIsDownloadedAndTheFrameAnsweredWithItsOutcome() throws Exception {
		File saved = new File(AppContext.getContext().getFilesDir(), "A1.xml");
		assertEquals(0, answer("/OnlinePrgData/A1.xml", saved));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

		File missing = new File(AppContext.getContext().getFilesDir(), "B2.xml");
		assertEquals(3, answer("/OnlinePrgData/B2.xml", missing));
		assertFalse(missing.exists());

		// without a content length the file cannot be stored, which is reported as a failure
		File chunked = new File(AppContext.getContext().getFilesDir(), "C3.xml");
		assertEquals(3, answer("/OnlinePrgData/C3.xml", chunked));
	}

	/** Sends a type-7 frame (2-byte mode, URL, save path) and returns the status byte of the reply. */
	private int answer(String path, File target) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] header = new byte[16 + 128 + 128 + 4];
		header[9] = 1; // subtype 1: download
		header[10] = 7; // zoo type 7: HTTP transfer
		frame.write(header);
		frame.write(new byte[]{0, 0});
		frame.write(("http://127.0.0.1:" + server.getAddress().getPort() + path).getBytes(StandardCharsets.UTF_8));
		frame.write(0);
		frame.write(target.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
		frame.write(0);
		diagnosis.davmParameter.setMessageContent(null);

		new ZooHandler(diagnosis).onDavmMessage(null, PacketFrame.parse(frame.toByteArray(), 0), null);

		byte[] reply = null;
		for (int i = 0; i < 100 && (reply = diagnosis.davmParameter.getMessageContent()) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(reply);
		assertEquals(header.length + 1, reply.length);
		assertEquals(17, reply[0]);
		assertEquals((byte) 65530, reply[11]);
		return reply[header.length];
	}
}
