package com.draronex.diagnostic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A package file downloaded over HTTP from a server on 127.0.0.1, checked against its MD5. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private byte[] content;
	private final List<DownloadNotification> completed = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		content = new byte[100_000];
		new Random(7).nextBytes(content);
		server = serve();
	}

	private HttpServer serve() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pkg/DATA.zip", exchange -> {
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, content.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(content);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private DownloadNotification download(String md5) throws Exception {
		return download(md5, null, folder.getRoot());
	}

	private DownloadNotification download(String md5, Strategy strategy, File dir) throws Exception {
		completed.clear();
		DownloadParameter parameter = new DownloadParameter();
		parameter.setServiceName("downloadDiagnosisPackage");
		parameter.setUrls(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/pkg/DATA.zip"});
		parameter.setTargetDir(dir.getAbsolutePath());
		parameter.setMd5s(new String[]{md5});
		parameter.setUserState("DG_TEST");
		assertTrue(parameter.isValid());

		HttpDownloadTask task = HttpDownloadTask.POOL.get();
		task.strategy = strategy;
		task.parameter = parameter;
		task.url = parameter.getUrls()[0];
		task.setCanceled(false);
		task.listener = new DownloadObserver() {
			@Override
			public void onDownloadStart(DownloadTask downloadTask, DownloadNotification notification) {
			}

			@Override
			public void onDownloadCompleted(DownloadTask downloadTask, DownloadNotification notification) {
				completed.add(notification);
			}

			@Override
			public void onDownloadProgressChanged(DownloadTask downloadTask, DownloadNotification notification) {
			}
		};
		task.run();
		assertEquals(1, completed.size());
		return completed.get(0);
	}

	private static String md5Hex(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void downloadsTheFileAndChecksItsMd5() throws Exception {
		DownloadNotification end = download(md5Hex(content).toUpperCase());

		assertEquals("END", end.getState());
		assertFalse(end.isHasError());
		assertEquals("DG_TEST", end.getUserState());
		// ".ZIP" in the url name is lower-cased in the target name
		File target = new File(folder.getRoot(), "DATA.zip");
		assertEquals(target.getAbsolutePath(), end.getTargetPath());
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
		assertFalse(new File(target.getPath() + ".tmp").exists());
	}

	@Test
	public void aFileWhoseMd5DoesNotMatchIsReportedAndDeleted() throws Exception {
		byte[] other = content.clone();
		other[0]++;
		DownloadNotification end = download(md5Hex(other));

		assertTrue(end.isHasError());
		assertEquals(30004, end.getErrorCode());
		assertEquals("MD5 error", end.getErrorText());
		assertFalse(new File(folder.getRoot(), "DATA.zip").exists());
		assertFalse(new File(folder.getRoot(), "DATA.zip.tmp").exists());
	}

	private Strategy mirror() {
		CdnStrategy cdn = new CdnStrategy();
		cdn.Domain = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		cdn.PacketSizeLimit = 2048;
		Strategy strategy = new Strategy();
		strategy.CdnStrategyList = Collections.singletonList(cdn);
		return strategy;
	}

	@Test
	public void aLaterDownloadUsesItsOwnMirrorNotThePreviousOne() throws Exception {
		String md5 = md5Hex(content);
		assertFalse(download(md5, mirror(), folder.newFolder()).isHasError());

		// The next download is sent to another mirror, and the first one is gone.
		HttpServer first = server;
		server = serve();
		first.stop(0);
		File dir = folder.newFolder();
		DownloadNotification end = download(md5, mirror(), dir);

		assertFalse(end.isHasError());
		assertArrayEquals(content, Files.readAllBytes(new File(dir, "DATA.zip").toPath()));
	}

	@Test
	public void aPartFileIsWrittenAfreshWhenTheServerSendsTheWholeBody() throws Exception {
		// the server ignores the resume range and answers 200 with the whole file
		Files.write(new File(folder.getRoot(), "DATA.zip.tmp").toPath(), Arrays.copyOf(content, 1000));
		DownloadNotification end = download(md5Hex(content));

		assertFalse(end.isHasError());
		assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "DATA.zip").toPath()));
	}
}
