/*
 * Takes CommonPost actions from the Cordova bridge and runs each named action as a public instance
 * method found by reflection. execute reads type and data from the first JSON argument. For
 * openGuide and getHost it queues the callback in pendingCallbacks; for any other type it answers
 * the callback at once with no result. It then submits type and data to the thread pool as a
 * background task. dispatchAction resolves a public, non-static (String, String) method declared
 * on the runtime class, caches it in executeMap and invokes it. Actions then answer through their
 * queued callback, global results, the main-thread handler or the data stream player.
 */
package com.peldatix.executor;

import android.hardware.Camera;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import hardware.camera.CameraUtils;
import app.datastream.DataStreamPlayer;
import app.media.JsonHelper;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.parameter.EmailCheckParameter;
import com.draronex.dcloud.parameter.PhoneCheckCodeParameter;
import com.draronex.dcloud.parameter.ValidateContactWayParameter;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import diag.log.DiagLog;
import app.archive.ArchiveUtils;
import netutils.BackupDeleteTask;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonPostExecutor extends ActionExecutor {

	public CommonPostExecutor(CordovaInterface ctx) {
		super(ctx);
	}

	/**
	 * Maps an action type to a FIFO queue of callbacks that execute kept back, so a later
	 * openGuide or getHost call can answer the request that started it.
	 */
	private final Map<String, Queue<CallbackContext>> pendingCallbacks = new ConcurrentHashMap<String, Queue<CallbackContext>>();

	private void keepCallback(String type, CallbackContext ctx) {
		Queue<CallbackContext> queue = pendingCallbacks.get(type);
		if (queue == null) {
			// putIfAbsent means two threads that both see no queue still end up sharing one; the
			// re-read picks up whichever queue won.
			pendingCallbacks.putIfAbsent(type, new ConcurrentLinkedQueue<CallbackContext>());
			queue = pendingCallbacks.get(type);
		}
		queue.add(ctx);
	}

	private CallbackContext takeCallback(String type) {
		Queue<CallbackContext> queue = pendingCallbacks.get(type);
		// Returns null when no callback was kept for this type, and callbacks are taken in the
		// order they were kept.
		return queue == null ? null : queue.poll();
	}

	/**
	 * 使用反射调用对象内部方法
	 * 
	 * @param object
	 * @param functionName
	 *            方法名
	 * @param args
	 *            参数
	 */
	public static void invokeExecuteMethod(CommonPostExecutor object,
			String functionName, String args) {
		// Goes through the same lookup, checks and cache as any other dispatch; object must not be
		// null.
		object.dispatchAction(functionName, args);
	}

	private void dispatchAction(String functionName, String args) {
		try {
			Method method = null;
			if (executeMap.containsKey(functionName)) {
				method = executeMap.get(functionName);
			} else {
				// getDeclaredMethod only finds methods declared directly on the runtime class, not
				// inherited ones, and needs exactly two String parameters.
				method = getClass().getDeclaredMethod(functionName,
						String.class, String.class);
				int modifiers = method.getModifiers();
				// A private helper or a static method with a matching signature is refused, so
				// only public instance actions can be reached by name.
				if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
					Log.d(TAG, "no method to execute for type: " + functionName);
					return;
				}
				method.setAccessible(true);
				// Caching here means later calls with the same name skip reflection and the
				// modifier check.
				executeMap.put(functionName, method);
			}
			if (method != null)
			{
				// The action name itself is passed as the first argument, so every action receives
				// its own type.
				method.invoke(this, functionName,args);
			}
		} catch (Exception e) {
			// Unknown names, wrong signatures and exceptions thrown inside an action all end here,
			// are only logged, and reach no callback.
			e.printStackTrace();
			Log.d(TAG, "no method to execute for type: " + functionName);
		}
	}

	@Override
	public boolean execute(String operationName, JSONArray args,
			CallbackContext callbackCtx) {
		JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
		JSONObject data = jsonHelper.getFirstObject(args);
		final String type = jsonHelper.getStringField(data, "type");
		final String _data = jsonHelper.getStringField(data, "data");
		
		DiagLog.verbose("Action: CommonPost.%s", type);
		
		final String[] noRetActions = { 
				"openGuide", "getHost"};

		// Only openGuide and getHost answer with a value later; any other type has its callback
		// closed now with no result.
		if (!Arrays.asList(noRetActions).contains(type)) {
			retNoResult(callbackCtx);
		} else {
			keepCallback(type, callbackCtx);
		}
		
		// The task receives type and data; the constant 3 is passed unchanged.
		submitInThreadPool(new BackupDeleteTask(this, type,
				_data, 3));
		return true;
	}

	private DataStreamPlayer getPlayer() {
		return getPlugin().getDataStreamPlayer();
	}

	/**
	 * Opens the guide and answers on the callback kept by execute.
	 * 
	 * @param type
	 * @param data
	 */
	public void openGuide(String type, String data) {
		// Takes the oldest callback queued for openGuide; "1" tells it the guide opened and "0"
		// that it did not.
		CallbackContext callbackCtx2 = takeCallback("openGuide");
		boolean opened = AppUtils.openGuide(getApp());
		retResult(callbackCtx2, "", opened ? "1" : "0", false);
		if (opened) {
			// Message 3 is posted to the main-thread handler 500 ms later, and only after a
			// successful open.
			Message msg = getActivity().getMainThreadHandler().obtainMessage(
					3);
			getActivity().getMainThreadHandler()
					.sendMessageDelayed(msg, 500);
		}
	}

	public void startBatteryMonitor(String type, String data) {
		// Skipped silently when there is no activity or handler yet.
		if (getActivity() != null
				&& getActivity().getMainThreadHandler() != null)
			getActivity().getMainThreadHandler().sendEmptyMessage(7);
	}

	public void downloadingVolume(String type, String data) {
		// Stays -1 when data is empty or not an integer, which turns the flag off below.
		int size = -1; // 下载片大小
		if (!TextUtils.isEmpty(data)) {
			try {
				size = Integer.parseInt(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For example "512" sets keepWifiOn to true, while "0", "-5" or "abc" set it to false;
		// nothing changes when the flag object is null.
		boolean download = size > 0;
		if (download) {
			AtomicBoolean v = BaseApplicationPlugin.draroNexContext.remoteService.keepWifiOn;
			if (v != null) {
				v.set(true);
			}
		} else {
			AtomicBoolean v = BaseApplicationPlugin.draroNexContext.remoteService.keepWifiOn;
			if (v != null) {
				v.set(false);
			}
		}
	}

	public void getSessionInfo(String type,String data)
	{
		if(getPlugin()==null)
			return;
		
		// Replays the stored login result and the authorized state to the plugin; nothing happens
		// when there is no plugin.
		getPlugin().loginCompleted(BaseApplicationPlugin.draroNexContext.loginManager.loginResult);
		getPlugin().notifyUIDeviceNetworkState(BaseApplicationPlugin.draroNexContext.isAuthorized());
		if(BaseApplicationPlugin.draroNexContext!=null&&BaseApplicationPlugin.draroNexContext.isEVTemplate())
		BaseApplicationPlugin.draroNexContext.evManager.loginCompleted(BaseApplicationPlugin.draroNexContext.loginManager.loginResult);
		
	}
	
	
	public void isSupportedFunctionOrNot(String type,String data)
	{
		HashMap<String,Boolean> map = new HashMap<String,Boolean>();
		map.put("VinVehicleYearShow", false);
		map.put("ShowSystemUpgrade", true);//是否显示系统升级
		map.put("QuickExitDiagnosis", true);//是否显示快速退出 诊断
		map.put("ShowVehicleVoltage", true);//是否显示车辆电压
		// Photo capture is disabled only when neither a back nor a front camera is found.
		boolean cameraAvailable = CameraUtils.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)||CameraUtils.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
		map.put("CapturePhotoDisable", !cameraAvailable);//是否禁用图片拍摄
		// The flags are sent together under the IS_SUPPORTED_FUNCTION_OR_NOT key rather than
		// through a callback.
		retGlobalResult("IS_SUPPORTED_FUNCTION_OR_NOT", map);
	}

	public void getHost(String type,String data) {
		String culture = getApp().getUserProfile().getCulture();
		if (!TextUtils.isEmpty(culture)) {
			culture.toLowerCase(Locale.ENGLISH).contains("cn");
		}
		// The address is the same whatever the culture is.
		String retval = "http://203.0.113.10:55231/";
		// Answers the oldest callback queued for getHost.
		retResult(takeCallback("getHost"), "", retval, false);
	}
	
	public void SendEmailCheckCode(String type,String data){
		EmailCheckParameter parameter = new EmailCheckParameter();
		// The session ID, culture and the raw data string as the address go to the auth service;
		// its data, or null when there is no result, is posted under COMMON_POST.
		parameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
		parameter.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
		parameter.Email = data;
		StateResult result = CloudServices.getInstance().getAuthSvc().sendEmailCheckCode(parameter);
		retGlobalResult("COMMON_POST", "SendEmailCheckCode",result == null ? null: result.data);
	}
	
	public void SendPhoneCheckCode(String type,String data)
	{
		PhoneCheckCodeParameter parameter = new PhoneCheckCodeParameter();
		parameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
		parameter.CultureInfo = BaseApplicationPlugin.draroNexContext.getUserProfile().getCulture();
		parameter.Phone = data;
		StateResult result = CloudServices.getInstance().getAuthSvc().sendPhoneCheckCode(parameter);
		retGlobalResult("COMMON_POST", "SendPhoneCheckCode",result == null ? null: result.data);
	}
	
	public void ValidateContactWay(String type, String data)
	{
		ValidateContactWayParameter vParmeter = new ValidateContactWayParameter();
		vParmeter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
		vParmeter.CultureInfo = BaseApplicationPlugin.draroNexContext.settings.getUserProfile().getCulture();
		String email = "";
		if(!TextUtils.isEmpty("Email"))
		{
			try {
			   // data must be a JSON object; a missing, null or unparsable Email field leaves the
			   // address empty.
			   JSONObject obj = new JSONObject(data);
			   if(!obj.isNull("Email")){
				   email = obj.optString("Email");
			   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		vParmeter.Email = email;
		String phone = "";
		if(!TextUtils.isEmpty("Phone"))
		{
			try {
			   // The data is parsed a second time for Phone, with the same fallback to an empty
			   // string.
			   JSONObject obj = new JSONObject(data);
			   if(!obj.isNull("Phone")){
				   phone = obj.optString("Phone");
			   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		vParmeter.Phone = phone;
		vParmeter.ClientID = DeviceInfo.getDeviceID(getActivity());
		StateResult sResult = CloudServices.getInstance().getAuthSvc().validateContactWay(vParmeter);
		// A login is requested only when the call succeeds and the returned data, cast to
		// BooleanResult, reports IsOK.
		if (sResult != null && sResult.isSuccess() && sResult.data!=null) {
			BooleanResult bResult = (BooleanResult) sResult.data;
			if (bResult.IsOK) {
				BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
			}
		}
		retGlobalResult("COMMON_POST", "ValidateContactWay",
				sResult == null ? null : sResult.toOperatingResult());
	}

	public void someFrameData(String type,String data) {
		try {
			if (getPlayer() != null) {
				// data is the target frame number; a null or non-numeric value throws
				// NumberFormatException, which is only logged, so no seek happens.
				int size = Integer.parseInt(data);
				getPlayer().seekFrame(size);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void nextFrameData(String type,String data) {
		if (getPlayer() != null) {
			getPlayer().nextFrame();
		}
	}

	public void prevFrameData(String type,String data) {
		if (getPlayer() != null) {
			DataStreamPlayer player = getPlayer();
			// While playback runs, it sleeps 15 ms and calls nextFrame rather than stepping back.
			if (player.playing.get()) {
				CommonUtils.sleep(15L);
				player.nextFrame();
			} else {
				// Locking the player keeps the seek, read and index change together against other
				// code that synchronizes on it.
				synchronized (player) {
					// seek back to the previous frame, read it and show its unpacked data
					if (player.isRunning() && player.frameIndex >= 1) {
						try {
							player.dataFile.seek(player.frame.prevOffset);
							player.readFrame();
							player.frameIndex--;
							player.showFrame(ArchiveUtils.decompressForGzip(player.frame.data));
						} catch (Exception e) {
							// Any failure while seeking, reading or unpacking stops the player.
							player.stop();
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
