package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.plugin.BaseApplicationPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.AppPrefs;

/**
 * The device account jobs of the user center, as the web UI calls them, against the cloud
 * stand-in: the device registers to a member account (userLogin), reports its activation, logs
 * out; an activation the cloud refuses leaves the device unactivated.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterExecutorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AccountJobs jobs;

	@Before
	public void setUp() throws Exception {
		jobs = new AccountJobs(folder.newFolder("cloud").toPath());
	}

	@After
	public void tearDown() {
		jobs.stop();
	}

	/** userLogin: the device registers to the member's account (its serial is bound there). */
	private void userLogin() throws Exception {
		jobs.registerMember("tech@workshop.test", "secret-1");
		jobs.call("userLogin", "[{\"activeType\":1,\"type\":1,\"Email\":\"tech@workshop.test\",\"Password\":\"secret-1\"}]");
	}

	@Test
	public void userLoginRegistersTheDeviceAndKeepsItsClientId() throws Exception {
		userLogin();
		JSONObject event = JSON.parseObject(jobs.event("USER_LOGIN_EVENT")).getJSONObject("data");
		assertEquals(event.toJSONString(), 0, event.getIntValue("errorCode"));
		assertEquals(event.getJSONObject("result").getString("ClientID"), DeviceInfo.getDeviceID(jobs.app));
	}

	private String call(String action) {
		try {
			return jobs.call(action, "[]");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void checkActivatedFollowsTheRegistration() throws Exception {
		assertEquals("0", jobs.call("checkActivated", "[]"));
		userLogin();
		assertTrue(AccountJobs.until(() -> "1".equals(call("checkActivated"))));
	}

	@Test
	public void userLogoutClearsSessionAndDeviceId() throws Exception {
		userLogin();
		assertTrue(AccountJobs.until(() -> !DeviceInfo.getDeviceID(jobs.app).isEmpty()));
		assertEquals("1", jobs.call("userLogout", "[]"));
		assertFalse(BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn());
		assertEquals("", AppPrefs.getString("draronex_deviceid"));
		assertEquals(0, AppPrefs.getInt("draronex_isactivated"));
	}

	@Test
	public void registerWithActivationIsRefusedAndTheDeviceStaysUnactivated() throws Exception {
		jobs.registerMember("tech@workshop.test", "secret-1");
		jobs.call("userLogin", "[{\"activeType\":0,\"type\":1,\"Email\":\"tech@workshop.test\",\"Password\":\"secret-1\"}]");
		assertTrue(jobs.event("USER_LOGIN_EVENT").contains("RegisterWithActivation refused"));
		assertEquals("0", jobs.call("checkActivated", "[]"));
		assertTrue(DeviceInfo.getDeviceID(jobs.app).isEmpty());
	}
}
