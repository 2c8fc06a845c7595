/*
 * Handles the JavaScript side's device-setting actions: device model, screen orientation, music
 * volume, brightness, and opening Wi-Fi or Bluetooth settings. Reads run on the thread pool and
 * answer as global events. setVolume answers at once with no result and then applies the level in
 * the background, while setBrightness runs on the UI thread and sends no answer. Volume and
 * brightness travel as percentages and are converted to and from the device's scales: the stream's
 * maximum volume, and 0–255 for system brightness.
 */
package com.peldatix.executor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.fwcom.permission.OnPermissionCallback;
import com.draronex.diagnostic.fwcom.permission.PermissionManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingCenterExecutor extends ActionExecutor {


    public SettingCenterExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    /**
     * 获取设备型号
     */
    // GET_DEVICE_MODEL_EVENT
    public void getDeviceModel(CallbackContext callbackContext, JSONArray jsonArray) {
        submitInThreadPool(callbackContext, () -> invokeGetDeviceModel());
    }

    /**
     * 切换设备型号
     */
    public void changeDeviceModel(CallbackContext callbackContext, JSONArray jsonArray) {
    }

    /**
     * 屏幕方向
     */
    public void screenOrientation(CallbackContext callbackContext, JSONArray jsonArray) {
        // The answer echoes the orientation flag that was applied.
        submitInThreadPool(() -> invokeScreenOrientation(jsonArray, callbackContext));
    }

    // GET_VOLUME_INFO_EVENT
    public void getVolume(CallbackContext callbackContext, JSONArray jsonArray) {
        submitInThreadPool(callbackContext, () -> invokeGetVolume());
    }

    public void setVolume(final CallbackContext callbackContext, JSONArray jsonArray) {
        // answer the JS call at once; the volume is set in the background
        retNoResult(callbackContext);

        submitInThreadPool(callbackContext, () -> invokeSetVolume(jsonArray));
    }

    // GET_BRIGHTNESS_INFO_EVENT
    public void getBrightness(CallbackContext callbackContext, JSONArray jsonArray) {
        submitInThreadPool(callbackContext, () -> invokeGetBrightness());
    }

    public void setBrightness(CallbackContext callbackContext, JSONArray jsonArray) {
        try {
            // Runs on the UI thread; this action never answers its callback.
            getActivity().runOnUiThread(() -> invokeSetBrightness(jsonArray));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // 打开系统设置页
    @SuppressLint("MissingPermission")
	public void openSystemSettings(CallbackContext callbackContext, JSONArray data) {
        String settingId = "";
        try {
            // A null array, a null first element or an empty array leave the ID empty, which skips
            // all branches.
            settingId = null == data || data.isNull(0) || data.length() <= 0 ? "" : data.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(settingId)) {
            // Every ID that starts with "WIFI", "WIFI-15" included, opens the Wi-Fi settings.
            if (settingId.startsWith("WIFI")) {
                if ("WIFI-15".equals(settingId)) {
                    AppUtils.openWifiSetting(this.getActivity());
                } else {
                    AppUtils.openWifiSetting(this.getActivity());
                }
            } else if (settingId.equals("BLUETOOTH")) {
                // Android 12 (S) and later need the runtime BLUETOOTH_CONNECT permission; earlier
                // versions use BLUETOOTH_ADMIN.
                String[] permission = new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH_ADMIN};
                if (!PermissionManager.isGranted(getActivity(), permission)){
                    PermissionManager request = PermissionManager.with(getActivity());
                    request.permission(permission);
                    // On denial the system Bluetooth page opens for the user; on grant the plugin
                    // turns Bluetooth on. Each path answers "1" itself, which is why the method
                    // returns right after requesting instead of answering before the user decides.
                    request.request(new OnPermissionCallback() {
                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            OnPermissionCallback.super.onDenied(permissions, never);
                            AppUtils.openBluetoothSetting(getActivity());
                            retResult(callbackContext, "1");
                        }

                        @Override
                        public void onGranted(List<String> permissions, boolean never) {
                            getPlugin().openDeviceBluetooth();
                            retResult(callbackContext, "1");
                        }
                    });
                    return;
                }
                else {
                    getPlugin().openDeviceBluetooth();
                }
            }
        }

        // Unknown and empty IDs are answered "1" as well.
        retResult(callbackContext, "1");
    }

    private void invokeGetDeviceModel() {
        try {
            retGlobalResult("GET_DEVICE_MODEL_EVENT", DeviceInfo.getDeviceModel());
        } catch (Exception e) {
            Log.e(TAG, "get device model error. " + e.getMessage());
        }
    }

    private void invokeScreenOrientation(JSONArray data, CallbackContext callbackContext) {
        try {
            boolean isLandspace = false;
            try {
                // A missing first argument, or one getBoolean rejects, leaves false and so
                // portrait.
                isLandspace = null == data || data.isNull(0) || data.length() <= 0 ? false : data.getBoolean(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isLandspace) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            retResult(callbackContext, isLandspace);
        } catch (Exception e) {
            Log.e(TAG, "screenOrientation error. " + e.getMessage());
        }
    }

    private void invokeGetVolume() {
        try {
            AudioManager mAudioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Scales the music stream level to a percentage with the stream's maximum level as
            // full scale.
            float v = 1f * mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;
            // For example, level 7 of a maximum of 15 sends about "46.666668".
            retGlobalResult("GET_VOLUME_INFO_EVENT", String.valueOf(v));
        } catch (Exception e) {
            Log.e(TAG, "get volume error. " + e.getMessage());
        }
    }

    /**
     * Static and touching no instance state, so the static entry below can call it without an
     * executor.
     */
    private static void invokeSetVolume(JSONArray data) {
        String value = "";
        try {
            value = null == data || data.isNull(0) || data.length() <= 0 ? "" : data.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AudioManager am = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Maps the percentage back onto the same scale of the stream's maximum level, truncated.
        int result = (int) (Integer.parseInt(value) / 100.0 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        try {
            // For example, 50 with a maximum of 15 gives 7.5, truncated to 7. FLAG_SHOW_UI shows
            // the system volume panel.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, result, AudioManager.FLAG_SHOW_UI);
        } catch (SecurityException e) {
            // the volume change was refused; ignored
        }
    }

    private void invokeGetBrightness() {
        try {
            // screenBrightness is the window's own 0–1 value, so ×100 gives a percentage, e.g. 0.5
            // becomes 50.0.
            float brightness = getCordova().getActivity().getWindow().getAttributes().screenBrightness * 100;
            retGlobalResult("GET_BRIGHTNESS_INFO_EVENT", String.valueOf(Math.abs(brightness)));
        } catch (Exception e) {
            Log.e(TAG, "get brightness error. " + e.getMessage());
        }
    }

    /**
     * Writes the system-wide SCREEN_BRIGHTNESS setting, while invokeGetBrightness reads the
     * current window's attribute.
     */
    private static void invokeSetBrightness(JSONArray data) {

        int value = 0;
        try {
            value = null == data || data.isNull(0) || data.length() <= 0 ? 0 : data.getInt(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        {
            // Percent to the 0–255 scale with integer division: 50 gives 12750 / 100 = 127. A
            // missing argument gives 0.
            int result = value * 255 / 100;
            ContentResolver resolver = AppContext.getContext().getContentResolver();
            try {
                // Writing system settings needs the WRITE_SETTINGS grant. On SecurityException it
                // returns without notifying observers.
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, result);
            } catch (SecurityException e) {
                e.printStackTrace();
                return;
            }
            Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            // Tells content observers registered on the brightness setting's URI that it changed.
            resolver.notifyChange(uri, null);
        }
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeGetVolume(SettingCenterExecutor executor) { executor.invokeGetVolume(); }
    public static void invokeGetDeviceModel(SettingCenterExecutor executor) { executor.invokeGetDeviceModel(); }
    public static void invokeGetBrightness(SettingCenterExecutor executor) { executor.invokeGetBrightness(); }
    /**
     * Both take the raw JS argument array and hand it to the volume and brightness setters
     * respectively.
     */
    public static void notifySettingChanged(JSONArray args) { invokeSetVolume(args); }
    public static void notifySettingReset(JSONArray args) { invokeSetBrightness(args); }
}
