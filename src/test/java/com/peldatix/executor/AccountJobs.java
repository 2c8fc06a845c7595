package com.peldatix.executor;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.base.ServiceBase;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.AppSettings;
import com.draronex.settings.model.X2.User;
import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.DraroNexApp;
import com.peldatix.MainActivity;
import com.peldatix.plugin.BaseApplicationPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.context.DraroNexContext;
import app.profile.ProfileConfigControllerTask;
import app.profile.UiPackageInstaller;
import cloud.CloudServer;

/**
 * The web UI's side of the account jobs: the plugin as the app builds it, its global event
 * callback, the DraroNex context and the cloud stand-in on a copy of its seed data.
 */
class AccountJobs {
	final Application app = RuntimeEnvironment.getApplication();
	final LinkedBlockingQueue<PluginResult> events = new LinkedBlockingQueue<>();
	final CloudServer cloud;
	static final String SERIAL = "986690000001";
	final DiagnosticApplicationPlugin plugin;

	AccountJobs(Path data) throws Exception {
		AppContext.init(app);
		// the rate limit of the events reads the test clock, which starts alike in every test
		AppSettings.eventTimes.clear();
		ServiceBase.cachedSession = null;
		CloudServices.instance = null;
		cloud = WebApp.cloud(data);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		plugin = new DiagnosticApplicationPlugin();
		plugin.initialize(new CordovaInterfaceImpl(activity), null);
		DeviceInfo.setSerialNo(app, SERIAL);
		// the start's boot tasks that install the app profile (the user profile the logins fill)
		// and the UI package (the version the agreement policy is asked for)
		new ProfileConfigControllerTask(((DraroNexApp) app).settings, null).run();
		new UiPackageInstaller(((DraroNexApp) app).settings, null).run();
		BaseApplicationPlugin.draroNexContext = new DraroNexContext(((DraroNexApp) app).environmentBuilder);
		BaseApplicationPlugin.draroNexContext.start();
		plugin.execute("initJavascriptContext", new JSONArray(), callback(events));
		events.poll(5, TimeUnit.SECONDS);
	}

	void stop() {
		BaseApplicationPlugin.draroNexContext = null;
		cloud.stop();
		System.clearProperty(CloudServer.SERVER_URL_PROPERTY);
	}

	private static CallbackContext callback(LinkedBlockingQueue<PluginResult> queue) {
		return new CallbackContext("web", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				queue.add(result);
			}
		};
	}

	/** Runs an action as the web UI calls it and gives back the answer on its callback. */
	String call(String action, String args) throws Exception {
		LinkedBlockingQueue<PluginResult> answer = new LinkedBlockingQueue<>();
		plugin.execute(action, new JSONArray(args), callback(answer));
		PluginResult result = answer.poll(15, TimeUnit.SECONDS);
		if (result == null) return null;
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_NUMBER ? result.getMessage() : result.getStrMessage();
	}

	OperatingResult<JSONObject> callJson(String action, String args) throws Exception {
		return JSON.parseObject(call(action, args), new TypeReference<OperatingResult<JSONObject>>() {});
	}

	/** The next global event of that name the web UI gets. */
	String event(String name) throws Exception {
		for (PluginResult result; (result = events.poll(15, TimeUnit.SECONDS)) != null; ) {
			if (result.getStrMessage().contains(name)) return result.getStrMessage();
		}
		return null;
	}

	/** Waits up to 15 s for what a job does after it answered. */
	static boolean until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	String checkCodeSentTo(String contact) throws Exception {
		return new String(Files.readAllBytes(cloud.getDataDir().resolve("outbox/checkcode_" + contact + ".txt")), StandardCharsets.UTF_8);
	}

	/** A member registered with the check code sent to its e-mail (memberRegister). */
	OperatingResult<JSONObject> registerMember(String email, String password) throws Exception {
		call("sendCheckCodeV1", "[{\"Email\":\"" + email + "\",\"Type\":\"1\"}]");
		OperatingResult<JSONObject> result = callJson("memberRegister", "[{\"Email\":\"" + email + "\",\"Password\":\"" + password
				+ "\",\"CheckCode\":\"" + checkCodeSentTo(email) + "\"}]");
		return keepsToken(result);
	}

	/** The member signed in (memberLogin): its token is the one the member jobs send. */
	OperatingResult<JSONObject> loginMember(String email, String password) throws Exception {
		return keepsToken(callJson("memberLogin", "[{\"Email\":\"" + email + "\",\"Password\":\"" + password + "\"}]"));
	}

	/** Register and login keep the member (and its token) after they answered: waits for it. */
	private static OperatingResult<JSONObject> keepsToken(OperatingResult<JSONObject> result) throws Exception {
		if (result.Result == null) return result;
		long timestamp = result.Result.getLongValue("timestamp");
		until(() -> {
			User user = BaseApplicationPlugin.draroNexContext.settings.state.user;
			return user != null && user.getTimestamp() == timestamp;
		});
		return result;
	}
}
