package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.appcore.diagnosis.biz.set.SetDiagBizData;

import prefs.AppPrefs;

/**
 * The device account jobs of the user center, as the web UI calls them, against the cloud
 * stand-in: the device registers to a member account (userLogin), reports its activation, logs
 * out; an activation the cloud refuses leaves the device unactivated. Logged in (the device's
 * cloud session), the account jobs that send that session.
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

	/**
	 * userLogin: the device registers to the member's account (its serial is bound there), an
	 * activation this test allows (the cloud refuses it otherwise); its USER_LOGIN_EVENT.
	 */
	private String userLogin() throws Exception {
		jobs.registerMember("tech@workshop.test", "secret-1");
		jobs.cloud.allowActivation(true);
		jobs.call("userLogin", "[{\"activeType\":1,\"type\":1,\"Email\":\"tech@workshop.test\",\"Password\":\"secret-1\"}]");
		String event = jobs.event("USER_LOGIN_EVENT");
		jobs.cloud.allowActivation(false);
		return event;
	}

	@Test
	public void userLoginRegistersTheDeviceAndKeepsItsClientId() throws Exception {
		JSONObject event = JSON.parseObject(userLogin()).getJSONObject("data");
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
		loggedIn();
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

	/** userLogin, then the device's login the app asks for gives it a cloud session. */
	private void loggedIn() throws Exception {
		userLogin();
		assertTrue(AccountJobs.until(() -> BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()));
	}

	private String sendCheckCode(String email) throws Exception {
		jobs.call("sendCheckCodeV1", "[{\"Email\":\"" + email + "\",\"Type\":\"2\"}]");
		return jobs.checkCodeSentTo(email);
	}

	@Test
	public void editUserInfoRenamesTheMember() throws Exception {
		loggedIn();
		assertEquals("0", jobs.call("editUserInfo", "[{\"Nickname\":\"Bay 3\"}]"));
		assertEquals("Bay 3", jobs.loginMember("tech@workshop.test", "secret-1").Result.getString("nickName"));
	}

	@Test
	public void codeCheckingTakesOnlyTheSentCode() throws Exception {
		loggedIn();
		String code = sendCheckCode("tech@workshop.test");
		assertEquals("10004", jobs.call("codeChecking", "[{\"Email\":\"tech@workshop.test\",\"CheckCode\":\"x\",\"Type\":\"2\"}]"));
		assertEquals("0", jobs.call("codeChecking", "[{\"Email\":\"tech@workshop.test\",\"CheckCode\":\"" + code + "\",\"Type\":\"2\"}]"));
	}

	@Test
	public void restPasswordSetsTheNewPassword() throws Exception {
		loggedIn();
		String code = sendCheckCode("tech@workshop.test");
		assertEquals("0", jobs.call("restPassword", "[{\"Email\":\"tech@workshop.test\",\"CheckCode\":\"" + code + "\",\"Password\":\"secret-2\"}]"));
		assertNotEquals(0, jobs.loginMember("tech@workshop.test", "secret-1").ErrorCode);
		assertEquals(0, jobs.loginMember("tech@workshop.test", "secret-2").ErrorCode);
	}

	@Test
	public void bindNewAccountMovesTheMemberToTheNewEmail() throws Exception {
		loggedIn();
		String code = sendCheckCode("new@workshop.test");
		assertEquals("0", jobs.call("bindNewAccount", "[{\"NewEmail\":\"new@workshop.test\",\"NewCheckCode\":\"" + code + "\"}]"));
		assertEquals(0, jobs.loginMember("new@workshop.test", "secret-1").ErrorCode);
	}

	@Test
	public void getAgreementPolicyNeedsTheLogin() throws Exception {
		assertEquals(20001, JSON.parseObject(jobs.call("getAgreementPolicy", "[\"CAP_PP\"]")).getIntValue("code"));
	}

	@Test
	public void acceptAgreementPolicyIsTakenByTheCloud() throws Exception {
		loggedIn();
		JSONObject result = JSON.parseObject(jobs.call("acceptAgreementPolicy", "[\"CAP_PP\",\"en-US\",3]"));
		assertEquals(result.toJSONString(), 0, result.getIntValue("code"));
		assertTrue(result.getJSONObject("data").getBooleanValue("isOK"));
	}

	@Test
	public void sendSMSCodeSendsTheCodeToTheEmail() throws Exception {
		jobs.call("sendSMSCode", "[{\"Email\":\"tech@workshop.test\",\"Type\":\"1\"}]");
		JSONObject event = JSON.parseObject(jobs.event("USER_SEND_SMS_EVENT")).getJSONObject("data");
		assertEquals(event.toJSONString(), 0, event.getIntValue("errorCode"));
		assertEquals(6, jobs.checkCodeSentTo("tech@workshop.test").length());
	}

	@Test
	public void activateSubscriptionServiceIsRefused() throws Exception {
		assertEquals(20001, JSON.parseObject(jobs.call("activateSubscriptionService", "[\"CARD-1\"]")).getIntValue("errorCode"));
		loggedIn();
		JSONObject result = JSON.parseObject(jobs.call("activateSubscriptionService", "[\"CARD-1\"]"));
		assertEquals(result.toJSONString(), 10403, result.getIntValue("errorCode"));
	}

	@Test
	public void thirdPartyAccountsAreTheAccountsAPackageStored() throws Exception {
		// a diagnostic package keeps an account of a third party (FK.SET_DIAG_BIZ_DATA)
		CallAppServiceInput<Map<String, Object>> input = new CallAppServiceInput<>();
		input.body = new CallAppServiceInput.Body<>();
		input.body.children = new HashMap<>();
		input.body.children.put("business", "FCA");
		input.body.children.put("key", "dealer-7");
		input.body.children.put("isAccount", true);
		input.body.children.put("data", "token");
		SetDiagBizData.onProcess(null, input);
		JSONObject accounts = JSON.parseObject(jobs.call("getThirdPartyAccounts", "[]"));
		JSONObject account = accounts.getJSONArray("FCA").getJSONObject(0);
		assertEquals(accounts.toJSONString(), "dealer-7", account.getString("account"));
		assertEquals("0", jobs.call("removeThirdPartyAccount", "[\"other\"]"));
		assertEquals("1", jobs.call("removeThirdPartyAccount", "[\"" + account.getString("id") + "\"]"));
		assertEquals("{}", jobs.call("getThirdPartyAccounts", "[]"));
	}
}
