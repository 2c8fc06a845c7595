package com.peldatix.executor;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.AppContext;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.util.DiagnosisPaths;
import cloud.CloudServer;

/** Common jobs of the web UI that go to the cloud with the device logged in: sendEmail, getMaintainDoc. */
@RunWith(RobolectricTestRunner.class)
public class CommonFunctionExecutorLoggedInTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StringBuffer events = new StringBuffer();
	private BaseApplicationPlugin plugin;
	private CloudServer cloud;

	/** The app logged in against the cloud stand-in, whose data gets the given files first. */
	private void start(String... files) throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> {
			try {
				for (int i = 0; i < files.length; i += 2) {
					Files.createDirectories(data.resolve(files[i]).getParent());
					Files.write(data.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		}, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		Upgrade4DiagnosisExecutorTest.stopApp(cloud, plugin);
	}

	/** The data of the first event with this code (each event comes JSON-quoted, one a line). */
	private JSONObject event(String code) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (String line : events.toString().split("\n")) {
				if (!line.startsWith("\"{")) continue;
				JSONObject event = JSON.parseObject((String) JSON.parse(line));
				if (code.equals(event.getString("code"))) return event.getJSONObject("data");
			}
			Upgrade4DiagnosisExecutorTest.idle();
		}
		throw new AssertionError("no " + code + " in " + events);
	}

	@Test
	public void sendEmailPostsEveryAttachment() throws Exception {
		start();
		File dir = new File(DiagnosisPaths.getRootDir(AppContext.getContext()));
		dir.mkdirs();
		Files.write(new File(dir, "report1.pdf").toPath(), "first".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "report2.pdf").toPath(), "second".getBytes(StandardCharsets.US_ASCII));
		plugin.execute("sendEmail", new JSONArray().put("Reports").put("shop@garage.test").put("See attached")
				.put(new File(dir, "report1.pdf").getPath()).put(new File(dir, "report2.pdf").getPath()), new Web());
		assertEquals(0, event("SEND_MAIL_RESULT").getIntValue("errorCode"));
		Path mail;
		try (Stream<Path> sent = Files.list(cloud.getDataDir().resolve("outbox"))) {
			mail = sent.filter(p -> p.getFileName().toString().startsWith("mail_")).findFirst().get();
		}
		assertEquals("first", new String(Files.readAllBytes(mail.resolve("report1.pdf")), StandardCharsets.US_ASCII));
		assertEquals("second", new String(Files.readAllBytes(mail.resolve("report2.pdf")), StandardCharsets.US_ASCII));
	}

	@Test
	public void getMaintainDocSendsTheDocumentTheCloudHolds() throws Exception {
		start("config/default/GetMaintainDocDetail.json", "{\"String\":\"Change the oil every 10000 km\"}");
		plugin.execute("getMaintainDoc", new JSONArray(), new Web());
		JSONObject doc = event("MAINTAIN_DOC_DETAIL");
		assertEquals(doc.toJSONString(), "Change the oil every 10000 km", doc.getString("string"));
	}
}
