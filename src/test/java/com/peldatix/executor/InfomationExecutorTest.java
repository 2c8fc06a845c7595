package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.dcloud.result.ResPushMessageResult;
import com.peldatix.executor.WebApp.Web;
import com.peldatix.plugin.BaseApplicationPlugin;

import app.quaretro.PushMessageDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push messages kept on the device: unread count, mark read, clear. */
@RunWith(RobolectricTestRunner.class)
public class InfomationExecutorTest {
	private ActionExecutorCenter center;
	private PushMessageDao messages;

	@Before
	public void start() throws Exception {
		center = WebApp.boot(new Web());
		messages = BaseApplicationPlugin.draroNexContext.pushManager.dbHelper;
		// The database helper is process-wide, so rows of an earlier test are still there.
		messages.execSql("DELETE FROM message_item", null);
		messages.execSql("DELETE FROM message_push", null);
		// One pulled batch, stored as the push manager stores it: a system and a marketing message.
		ResPushMessageResult pulled = new ResPushMessageResult();
		pulled.msgs = new ResPushMessageResult.message_Item[] { item("m1", "system"), item("m2", "marketing") };
		assertEquals(2, messages.savePush(pulled).size());
	}

	private static ResPushMessageResult.message_Item item(String id, String business) {
		ResPushMessageResult.message_Item item = new ResPushMessageResult.message_Item();
		item.msgId = id;
		item.msgBusiness = business;
		item.msgTitle = "title " + id;
		return item;
	}

	private String call(String action, JSONArray args) throws Exception {
		Web web = new Web();
		center.execute(action, args, web);
		return web.await("");
	}

	private JSONObject unread() throws Exception {
		String reply = call("getNoReadMessageCount", new JSONArray());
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
		assertEquals("true", call("readPushMessage", new JSONArray().put("m1")));
		JSONObject counts = unread();
		assertEquals(0, counts.getInt("system"));
		assertEquals(1, counts.getInt("marketing"));
	}

	@Test
	public void clearMessageDeletesTheBusinessBatches() throws Exception {
		String reply = call("clearMessage", new JSONArray().put(new JSONObject().put("msgBusiness", "system")));
		assertTrue(reply, reply.contains("true"));
		JSONObject counts = unread();
		assertEquals(0, counts.getInt("system"));
	}

	@Test
	public void setMessageKeepsTheSwitchesAndEchoesThem() throws Exception {
		JSONObject set = new JSONObject(call("setMessage", new JSONArray().put(new JSONObject().put("system", "Disable"))));
		assertEquals("Disable", set.getString("system"));
		assertEquals("Enable", set.getString("marketing"));
		JSONObject read = new JSONObject(call("setMessage", new JSONArray().put(new JSONObject())));
		assertEquals("Disable", read.getString("system"));
	}
}
