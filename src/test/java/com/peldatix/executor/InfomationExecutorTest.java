package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.draronex.dcloud.result.ResPushMessageResult;
import com.peldatix.plugin.BaseApplicationPlugin;

import app.quaretro.PushMessageDao;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Messages and the vehicle lookups, as the web UI calls them, on the app started with its device
 * logged in to the cloud stand-in: push messages kept on the device (unread count, pages, mark
 * read, clear, switches), the messages the cloud holds (get, mark), and the make / model / year
 * and NHTSA records of the cloud's public query service.
 */
@RunWith(RobolectricTestRunner.class)
public class InfomationExecutorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final StringBuffer events = new StringBuffer();
	private BaseApplicationPlugin plugin;
	private CloudServer cloud;
	private PushMessageDao messages;

	@Before
	public void start() throws Exception {
		cloud = Upgrade4DiagnosisExecutorTest.startedApp(folder.newFolder("cloud").toPath(), InfomationExecutorTest::records, started -> plugin = started, events);
		messages = BaseApplicationPlugin.draroNexContext.pushManager.dbHelper;
		// The database helper is process-wide, so rows of an earlier test are still there.
		messages.execSql("DELETE FROM message_item", null);
		messages.execSql("DELETE FROM message_push", null);
		// One pulled batch, stored as the push manager stores it: a system and a marketing message.
		ResPushMessageResult pulled = new ResPushMessageResult();
		pulled.msgs = new ResPushMessageResult.message_Item[] { item("m1", "system"), item("m2", "marketing") };
		assertEquals(2, messages.savePush(pulled).size());
	}

	@After
	public void stop() {
		WebApp.closeWindows();
		cloud.stop();
	}

	/** The records the cloud's public query service holds (draronex-pubquery). */
	private static boolean records(Path data) {
		String[][] held = {
				{ "nhtsaMakeModelYear/queryMake", "[{\"type\":1,\"make\":\"FORD\"},{\"type\":2,\"make\":\"KENWORTH\"}]" },
				{ "nhtsaMakeModelYear/queryModel", "[{\"make\":\"FORD\",\"model\":\"F-150\"},{\"make\":\"TOYOTA\",\"model\":\"CAMRY\"}]" },
				{ "nhtsaMakeModelYear/queryYear", "[{\"make\":\"FORD\",\"model\":\"F-150\",\"year\":\"2020\"},{\"make\":\"FORD\",\"model\":\"FOCUS\",\"year\":\"2018\"}]" },
				{ "nhtsaData/queryNhtsaSafetyRatings", "[{\"id\":11,\"make\":\"FORD\",\"model\":\"F-150\",\"year\":\"2020\"},{\"id\":12,\"make\":\"FORD\",\"model\":\"FOCUS\",\"year\":\"2018\"}]" },
				{ "nhtsaData/queryNhtsaSafetyRatingsDetail", "[{\"id\":11,\"overallRating\":\"5\"},{\"id\":12,\"overallRating\":\"4\"}]" },
				{ "nhtsaData/queryNhtsaRecalls", "[{\"id\":21,\"make\":\"FORD\",\"model\":\"F-150\",\"year\":\"2020\"},{\"id\":22,\"make\":\"TOYOTA\",\"model\":\"CAMRY\",\"year\":\"2020\"}]" },
				{ "nhtsaData/queryNhtsaRecallsDetail", "[{\"id\":21,\"component\":\"BRAKES\"},{\"id\":22,\"component\":\"AIR BAGS\"}]" },
				{ "nhtsaData/queryNhtsaManufacturerCommunications", "[{\"id\":31,\"make\":\"FORD\",\"model\":\"F-150\",\"year\":\"2020\"},{\"id\":32,\"make\":\"FORD\",\"model\":\"FOCUS\",\"year\":\"2018\"}]" },
				{ "nhtsaData/queryNhtsaManufacturerCommunicationsDetail", "[{\"id\":31,\"summary\":\"TSB 20-2001\"},{\"id\":32,\"summary\":\"TSB 18-1002\"}]" } };
		try {
			for (String[] record : held) {
				Path file = data.resolve("gateway/draronex-pubquery/" + record[0] + ".json");
				Files.createDirectories(file.getParent());
				Files.write(file, record[1].getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ResPushMessageResult.message_Item item(String id, String business) {
		ResPushMessageResult.message_Item item = new ResPushMessageResult.message_Item();
		item.msgId = id;
		item.msgBusiness = business;
		item.msgTitle = "title " + id;
		return item;
	}

	/** Runs an action as the web UI calls it; its answer, as the web side reads it. */
	private String call(String action, String args) throws Exception {
		StringBuffer answer = new StringBuffer();
		plugin.execute(action, new org.json.JSONArray(args), new CallbackContext("web", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) answer.append(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage());
			}
		});
		for (int i = 0; i < 600 && answer.length() == 0; i++) Thread.sleep(25);
		return answer.toString();
	}

	private JSONObject unread() throws Exception {
		String reply = call("getNoReadMessageCount", "[]");
		return new JSONObject(reply).getJSONObject("result");
	}

	@Test
	public void getNoReadMessageCountCountsPerBusiness() throws Exception {
		JSONObject counts = unread();
		assertEquals(1, counts.getInt("system"));
		assertEquals(1, counts.getInt("marketing"));
	}

	@Test
	public void readPushMessageMarksOnlyThatMessage() throws Exception {
		assertEquals("true", call("readPushMessage", "[\"m1\"]"));
		JSONObject counts = unread();
		assertEquals(0, counts.getInt("system"));
		assertEquals(1, counts.getInt("marketing"));
	}

	@Test
	public void clearMessageDeletesTheBusinessBatches() throws Exception {
		String reply = call("clearMessage", "[{\"msgBusiness\":\"system\"}]");
		assertTrue(reply, reply.contains("true"));
		JSONObject counts = unread();
		assertEquals(0, counts.getInt("system"));
	}

	@Test
	public void setMessageKeepsTheSwitchesAndEchoesThem() throws Exception {
		JSONObject set = new JSONObject(call("setMessage", "[{\"system\":\"Disable\"}]"));
		assertEquals("Disable", set.getString("system"));
		assertEquals("Enable", set.getString("marketing"));
		JSONObject read = new JSONObject(call("setMessage", "[{}]"));
		assertEquals("Disable", read.getString("system"));
	}

	@Test
	public void getPagedMessagePagesTheStoredMessagesOfOneBusiness() throws Exception {
		com.alibaba.fastjson.JSONObject page = JSON.parseObject(call("getPagedMessage", "[{\"pageIndex\":0,\"pageSize\":10,\"msgBusiness\":\"marketing\"}]"));
		assertEquals(1, page.getIntValue("total"));
		assertEquals("m2", page.getJSONArray("data").getJSONObject(0).getString("msgId"));
		// pageIndex counts from 0: the second page is empty
		page = JSON.parseObject(call("getPagedMessage", "[{\"pageIndex\":1,\"pageSize\":10,\"msgBusiness\":\"marketing\"}]"));
		assertEquals(0, page.getJSONArray("data").size());
		assertEquals(1, page.getIntValue("pageIndex"));
	}

	@Test
	public void getMessageListsTheCloudsMessagesAndMarkMessageReadsThem() throws Exception {
		cloud.addMessage("{\"msgId\":\"c1\",\"msgBusiness\":\"system\",\"msgTitle\":\"New firmware\"}");
		com.alibaba.fastjson.JSONObject got = JSON.parseObject(call("getMessage", "[]")).getJSONObject("result");
		assertEquals("New firmware", got.getJSONArray("Msgs").getJSONObject(0).getString("msgTitle"));
		assertFalse(got.getBooleanValue("allAck"));
		String marked = call("markMessage", "[{\"MarkMsgs\":\"[{\\\"MsgId\\\":\\\"c1\\\",\\\"Status\\\":\\\"read\\\"}]\"}]");
		assertEquals(marked, 0, JSON.parseObject(marked).getIntValue("errorCode"));
		got = JSON.parseObject(call("getMessage", "[]")).getJSONObject("result");
		assertTrue(got.toJSONString(), got.getJSONArray("Msgs").getJSONObject(0).getBooleanValue("isRead"));
	}

	/** The records of the public query service the lookup got (its envelope in the result). */
	private JSONArray found(String action, String args) throws Exception {
		String reply = call(action, args);
		com.alibaba.fastjson.JSONObject result = JSON.parseObject(reply).getJSONObject("result");
		assertEquals(reply, 0, result.getIntValue("code"));
		return result.getJSONArray("data");
	}

	@Test
	public void makeModelAndYearNarrowTheVehicle() throws Exception {
		JSONArray makes = found("queryMake", "[{\"cultureInfo\":\"en-US\",\"type\":1,\"PageIndex\":1,\"PageSize\":20}]");
		assertEquals(1, makes.size());
		assertEquals("FORD", makes.getJSONObject(0).getString("make"));
		JSONArray models = found("queryModel", "[{\"cultureInfo\":\"en-US\",\"make\":\"FORD\",\"PageIndex\":1,\"PageSize\":20}]");
		assertEquals(1, models.size());
		assertEquals("F-150", models.getJSONObject(0).getString("model"));
		JSONArray years = found("queryYear", "[{\"cultureInfo\":\"en-US\",\"make\":\"FORD\",\"model\":\"F-150\",\"PageIndex\":1,\"PageSize\":20}]");
		assertEquals(1, years.size());
		assertEquals("2020", years.getJSONObject(0).getString("year"));
	}

	@Test
	public void nhtsaListsNameTheVehiclesRecordsAndDetailsTheOneAskedFor() throws Exception {
		String vehicle = "[{\"cultureInfo\":\"en-US\",\"make\":\"FORD\",\"model\":\"F-150\",\"year\":\"2020\",\"PageIndex\":1,\"PageSize\":20}]";
		String[][] lookups = {
				{ "queryNhtsaSafetyRatings", "11", "overallRating", "5" },
				{ "queryNhtsaRecalls", "21", "component", "BRAKES" },
				{ "queryNhtsaManufacturerCommunications", "31", "summary", "TSB 20-2001" } };
		for (String[] lookup : lookups) {
			JSONArray list = found(lookup[0], vehicle);
			assertEquals(lookup[0], 1, list.size());
			assertEquals(lookup[0], lookup[1], list.getJSONObject(0).getString("id"));
			JSONArray detail = found(lookup[0] + "Detail", "[{\"id\":" + lookup[1] + "}]");
			assertEquals(lookup[0], 1, detail.size());
			assertEquals(lookup[0], lookup[3], detail.getJSONObject(0).getString(lookup[2]));
		}
	}

	@Test
	public void lookupsAndPagesAnswer20001AfterTheLogout() throws Exception {
		assertEquals("1", call("userLogout", "[]"));
		assertEquals(20001, JSON.parseObject(call("queryMake", "[{\"type\":1}]")).getIntValue("errorCode"));
		assertEquals(20001, JSON.parseObject(call("queryNhtsaRecallsDetail", "[{\"id\":21}]")).getIntValue("errorCode"));
		assertEquals(20001, JSON.parseObject(call("getPagedMessage", "[{\"pageIndex\":0,\"pageSize\":10,\"msgBusiness\":\"system\"}]")).getIntValue("errorCode"));
	}
}
