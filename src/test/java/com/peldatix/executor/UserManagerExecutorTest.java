package com.peldatix.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.model.OperatingResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The member jobs (AuthSvc2), as the web UI calls them, against the cloud stand-in: register
 * with a sent check code, log in with it.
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
}
