package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The member jobs (AuthSvc2), as the web UI calls them, against the cloud stand-in: register
 * with a sent check code, log in with it; then the jobs that send the signed-in member's token.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerExecutorTest {
	private static final String EMAIL = "tech@workshop.test";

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

	private OperatingResult<JSONObject> memberLogin() throws Exception {
		return jobs.callJson("memberLogin", "[{\"Email\":\"" + EMAIL + "\",\"Password\":\"secret-1\"}]");
	}

	@Test
	public void memberRegisterTakesOnlyTheSentCode() throws Exception {
		OperatingResult<JSONObject> wrong = jobs.callJson("memberRegister", "[{\"Email\":\"" + EMAIL + "\",\"Password\":\"secret-1\",\"CheckCode\":\"x\"}]");
		assertNotEquals(0, wrong.ErrorCode);
		OperatingResult<JSONObject> result = jobs.registerMember(EMAIL, "secret-1");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals(EMAIL, result.Result.getString("email"));
	}

	@Test
	public void memberLoginWithTheRegisteredPassword() throws Exception {
		jobs.registerMember(EMAIL, "secret-1");
		assertNotEquals(0, jobs.callJson("memberLogin", "[{\"Email\":\"" + EMAIL + "\",\"Password\":\"wrong\"}]").ErrorCode);
		OperatingResult<JSONObject> result = memberLogin();
		assertEquals(result.Message, 0, result.ErrorCode);
		assertFalse(result.Result.getString("userToken").isEmpty());
	}

	/** The member registered and signed in; the device's serial bound to it (userLogin, an activation this test allows) when bind is set. */
	private void signedIn(boolean bind) throws Exception {
		jobs.registerMember(EMAIL, "secret-1");
		if (bind) {
			jobs.cloud.allowActivation(true);
			jobs.call("userLogin", "[{\"activeType\":1,\"type\":1,\"Email\":\"" + EMAIL + "\",\"Password\":\"secret-1\"}]");
			jobs.event("USER_LOGIN_EVENT");
			jobs.cloud.allowActivation(false);
		}
		OperatingResult<JSONObject> login = jobs.loginMember(EMAIL, "secret-1");
		assertEquals(login.Message, 0, login.ErrorCode);
	}

	@Test
	public void memberSendCheckCodeGoesToTheSignedInMember() throws Exception {
		signedIn(false);
		Files.delete(jobs.cloud.getDataDir().resolve("outbox/checkcode_" + EMAIL + ".txt"));
		OperatingResult<JSONObject> result = jobs.callJson("memberSendCheckCode", "[{\"Type\":\"3\",\"CodeLength\":\"6\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals(6, jobs.checkCodeSentTo(EMAIL).length());
	}

	@Test
	public void queryUserBindDeviceListsTheMembersDevice() throws Exception {
		signedIn(true);
		OperatingResult<JSONObject> result = jobs.callJson("queryUserBindDevice", "[{}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		JSONObject device = result.Result.getJSONArray("deviceList").getJSONObject(0);
		assertEquals(AccountJobs.SERIAL, device.getString("serialNo"));
		// the bound device stays the current one, under the ClientID the cloud gave it
		assertEquals(AccountJobs.SERIAL, DeviceInfo.getSerialNo(jobs.app));
		assertEquals(device.getString("clientID"), DeviceInfo.getDeviceID(jobs.app));
	}

	@Test
	public void queryUserBindDeviceWithNoBoundDeviceDropsTheStoredSerial() throws Exception {
		signedIn(false);
		OperatingResult<JSONObject> result = jobs.callJson("queryUserBindDevice", "[{}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertTrue(result.Result.getJSONArray("deviceList").isEmpty());
		assertEquals("", DeviceInfo.getSerialNo(jobs.app));
	}

	@Test
	public void memberLogoutEndsTheToken() throws Exception {
		signedIn(false);
		OperatingResult<JSONObject> result = jobs.callJson("memberLogout", "[]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals("", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
		assertEquals(10005, jobs.callJson("memberSendCheckCode", "[{\"Type\":\"3\"}]").ErrorCode);
	}

	@Test
	public void memberModifyNickNameIsWhatTheNextLoginGives() throws Exception {
		signedIn(false);
		OperatingResult<JSONObject> result = jobs.callJson("memberModifyNickName", "[{\"NickName\":\"Bay 3\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals("Bay 3", jobs.loginMember(EMAIL, "secret-1").Result.getString("nickName"));
	}

	@Test
	public void memberModifyAvatarUrlKeepsTheFileUrl() throws Exception {
		signedIn(false);
		OperatingResult<JSONObject> result = jobs.callJson("memberModifyAvatarUrl", "[{\"filePath\":\"/sdcard/avatar.png\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals("file:///sdcard/avatar.png", jobs.loginMember(EMAIL, "secret-1").Result.getString("avatarUrl"));
	}

	@Test
	public void createIdTokenNamesTheSignedInMember() throws Exception {
		jobs.registerMember(EMAIL, "secret-1");
		String memberNo = jobs.loginMember(EMAIL, "secret-1").Result.getString("memberNo");
		OperatingResult<String> result = JSON.parseObject(jobs.call("createIdToken", "[]"), new TypeReference<OperatingResult<String>>() {});
		assertEquals(result.Message, 0, result.ErrorCode);
		String claims = new String(Base64.getUrlDecoder().decode(result.Result.split("\\.")[1]), StandardCharsets.UTF_8);
		assertEquals(memberNo, JSON.parseObject(claims).getString("sub"));
	}

	@Test
	public void deleteSelfAccountEndsTheAccount() throws Exception {
		signedIn(false);
		jobs.call("memberSendCheckCode", "[{\"Type\":\"4\"}]");
		OperatingResult<JSONObject> result = jobs.callJson("deleteSelfAccount", "[{\"CheckCode\":\"" + jobs.checkCodeSentTo(EMAIL) + "\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertEquals("", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
		assertNotEquals(0, jobs.loginMember(EMAIL, "secret-1").ErrorCode);
	}

	@Test
	public void assertCheckCodeTakesOnlyTheSentCode() throws Exception {
		jobs.call("sendCheckCodeV1", "[{\"Email\":\"" + EMAIL + "\",\"Type\":\"2\"}]");
		String code = jobs.checkCodeSentTo(EMAIL);
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertEquals(10004, jobs.callJson("assertCheckCode", "[{\"Email\":\"" + EMAIL + "\",\"CheckCode\":\"" + wrong + "\",\"Type\":\"2\"}]").ErrorCode);
		OperatingResult<JSONObject> result = jobs.callJson("assertCheckCode", "[{\"Email\":\"" + EMAIL + "\",\"CheckCode\":\"" + code + "\",\"Type\":\"2\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		assertTrue(result.Result.getBooleanValue("isOK"));
	}

	@Test
	public void captchaIsOffAndHasNoInfo() throws Exception {
		OperatingResult<Boolean> enabled = JSON.parseObject(jobs.call("getEnableCaptcha", "[{\"Type\":\"1\",\"AccountId\":\"" + EMAIL + "\"}]"),
				new TypeReference<OperatingResult<Boolean>>() {});
		assertEquals(enabled.Message, 0, enabled.ErrorCode);
		assertFalse(enabled.Result);
		assertNotEquals(0, jobs.callJson("getCaptchaInfo", "[{\"Type\":\"1\",\"AccountId\":\"" + EMAIL + "\"}]").ErrorCode);
	}

	@Test
	public void memberResetPasswordSetsTheNewPasswordAndLogsTheDeviceOut() throws Exception {
		signedIn(true);
		jobs.call("sendCheckCodeV1", "[{\"Email\":\"" + EMAIL + "\",\"Type\":\"2\"}]");
		OperatingResult<JSONObject> result = jobs.callJson("memberResetPassword", "[{\"Email\":\"" + EMAIL + "\",\"Password\":\"secret-2\",\"CheckCode\":\""
				+ jobs.checkCodeSentTo(EMAIL) + "\"}]");
		assertEquals(result.Message, 0, result.ErrorCode);
		// the device must log in again
		assertEquals("", DeviceInfo.getSerialNo(jobs.app));
		assertNotEquals(0, jobs.loginMember(EMAIL, "secret-1").ErrorCode);
		assertEquals(0, jobs.loginMember(EMAIL, "secret-2").ErrorCode);
	}

	@Test
	public void cardActivationIsRefused() throws Exception {
		signedIn(true);
		String card = "[{\"SerialNo\":\"" + AccountJobs.SERIAL + "\",\"CardPassword\":\"CARD-1\",\"DeviceType\":\"1\"}]";
		assertEquals(10403, jobs.callJson("preActivateCard", card).ErrorCode);
		assertEquals(10403, jobs.callJson("activateCard", card).ErrorCode);
	}

	@Test
	public void theDeviceHasNoSubscriptions() throws Exception {
		signedIn(true);
		OperatingResult<JSONObject> subs = jobs.callJson("memberQueryDeviceSubs", "[{\"SerialNo\":\"" + AccountJobs.SERIAL + "\",\"PageIndex\":1,\"PageSize\":10}]");
		assertEquals(subs.Message, 0, subs.ErrorCode);
		assertEquals(0, subs.Result.getIntValue("total"));
		assertTrue(subs.Result.getJSONArray("data").isEmpty());
		assertNotEquals(0, jobs.callJson("memberQueryDeviceSubDetail", "[{\"SerialNo\":\"" + AccountJobs.SERIAL + "\",\"CardId\":\"CARD-1\"}]").ErrorCode);
	}
}
