package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cloud.CloudServer;

/**
 * The feedback jobs as the web UI calls them, on the app started with its device logged in to the
 * cloud stand-in: the feedback page opens for a logged-in user, a picture is picked from the
 * gallery, the feedback goes to the cloud with its pictures uploaded first.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackManagerExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StringBuffer events = new StringBuffer();
	private BaseApplicationPlugin plugin;
	private CloudServer cloud;

	@Before
	public void setUp() throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), data -> true, started -> plugin = started, events);
	}

	@After
	public void tearDown() {
		WebApp.closeWindows();
		cloud.stop();
	}

	/** The status of the first answer. */
	private PluginResult.Status call(String action) throws Exception {
		PluginResult[] answer = new PluginResult[1];
		plugin.execute(action, new JSONArray(), new CallbackContext("web", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal() && answer[0] == null) answer[0] = result;
			}
		});
		for (int i = 0; i < 600 && answer[0] == null; i++) Thread.sleep(25);
		return PluginResult.Status.values()[answer[0].getStatus()];
	}

	@Test
	public void feedbackOpensOnlyForTheLoggedInUser() throws Exception {
		assertEquals(PluginResult.Status.OK, call("feedback"));
		call("userLogout");
		assertEquals(PluginResult.Status.ERROR, call("feedback"));
	}

	@Test
	public void selectFeedBackImgOpensTheGalleryAndListsThePickedPicture() throws Exception {
		plugin.execute("selectFeedBackImg", new JSONArray(), Upgrade4DiagnosisExecutorTest.web(new StringBuffer()));
		ShadowActivity activity = shadowOf(plugin.cordova.getActivity());
		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(25);
			started = activity.getNextStartedActivityForResult();
		}
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
		File picture = folder.newFile("dash.png");
		activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(events.toString(), Upgrade4DiagnosisExecutorTest.waitFor(events, "FEED_BACK_IMG_LIST"));
		String line = events.substring(events.lastIndexOf("\n", events.indexOf("FEED_BACK_IMG_LIST")) + 1);
		// the event comes as JSON text, its data too
		JSONObject data = JSON.parseObject(JSON.parseObject((String) JSON.parse(line.substring(0, line.indexOf('\n')))).getString("data"));
		assertEquals(picture.getPath(), data.getJSONArray("pictureList").getJSONObject(0).getString("path"));
	}

	@Test
	public void commitFeedBackInfoUploadsThePictureAndSubmits() throws Exception {
		File picture = folder.newFile("dash.png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		JSONObject feedback = new JSONObject();
		feedback.put("questionType", "2");
		feedback.put("feedbackContent", "The live data stops after a minute");
		feedback.put("contactNum", "555-0100");
		JSONObject file = new JSONObject();
		file.put("id", "1");
		file.put("path", picture.getPath());
		feedback.put("fileList", new com.alibaba.fastjson.JSONArray(List.of(file)));
		plugin.execute("commitFeedBackInfo", new JSONArray().put(feedback.toJSONString()), Upgrade4DiagnosisExecutorTest.web(new StringBuffer()));
		assertTrue(events.toString(), Upgrade4DiagnosisExecutorTest.waitFor(events, "FEED_BACK_COMMIT"));
		String event = events.substring(events.indexOf("FEED_BACK_COMMIT"));
		assertTrue(event, event.contains("\\\"errorCode\\\":0"));
		// the picture is on the storage host, the feedback names it
		assertTrue(Files.isRegularFile(cloud.getDataDir().resolve("oss/Feedback/dash.png")));
		List<Path> sent;
		try (Stream<Path> files = Files.walk(cloud.getDataDir().resolve("received/SubmitFeedback"))) {
			sent = files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		assertEquals(1, sent.size());
		String request = new String(Files.readAllBytes(sent.get(0)), StandardCharsets.UTF_8);
		assertTrue(request, request.contains("The live data stops after a minute") && request.contains("Feedback/dash.png"));
	}

	@Test
	public void commitFeedBackInfoWithoutPicturesSubmits() throws Exception {
		JSONObject feedback = new JSONObject();
		feedback.put("questionType", "2");
		feedback.put("feedbackContent", "The app starts slowly");
		plugin.execute("commitFeedBackInfo", new JSONArray().put(feedback.toJSONString()), Upgrade4DiagnosisExecutorTest.web(new StringBuffer()));
		assertTrue(events.toString(), Upgrade4DiagnosisExecutorTest.waitFor(events, "FEED_BACK_COMMIT"));
		String event = events.substring(events.indexOf("FEED_BACK_COMMIT"));
		assertTrue(event, event.contains("\\\"errorCode\\\":0"));
	}
}
