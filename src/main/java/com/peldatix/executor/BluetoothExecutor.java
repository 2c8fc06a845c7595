/*
 * Bridges Bluetooth and cloud operations for vehicle-network diagnostic devices (VCIs) to Cordova
 * callers. It activates and binds a device, unbinds it, scans for the user's bound devices, lists
 * phone-paired devices, and switches the current device before starting detection. Cloud work runs
 * on a thread pool through the private wrappers. Replies go back as JSON, mostly wrapped in
 * BluetoothExecutorModel. One BluetoothUtils scanner per executor is shared: its foundDevices list
 * holds the callback contexts still waiting on the current scan. The static timeMillis and
 * threadRunning fields debounce delayed channel-state notifications across all instances.
 */
package com.peldatix.executor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.ResDeviceItemResult;
import com.draronex.dcloud.result.ResDeviceResult;
import com.draronex.dcloud.result.ResRegisterActivateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.CommonUtils;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.diagnostic.framework.AsyncExecutor;
import com.draronex.diagnostic.fwcom.bt.BluetoothScanCallback;
import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;
import com.draronex.diagnostic.fwcom.permission.PermissionManager;
import com.draronex.diagnostic.fwcom.vci.AbstractVCIChannel;
import com.draronex.settings.model.VciDevice;

import app.context.DraroNexContext;
import app.media.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 名称：蓝牙操作
 */
@SuppressLint("MissingPermission")
public class BluetoothExecutor extends ActionExecutor {
    //region -------------------------------------车联网蓝牙接口------------------------------------------------

    private CallbackContext callbackContext;
    /**
     * Time of the latest delayed-notification request. The background loop waits until the delay
     * has passed since this value, so each new request pushes the pending notification later. It
     * is static and so shared by every executor.
     */
    private static long timeMillis = System.currentTimeMillis();
    /**
     * Guarded by the class lock. It is true while one delayed-notification thread is pending, so
     * later requests only refresh timeMillis and start no new thread.
     */
    private static boolean threadRunning = false;
    /**
     * Serial from the latest activation request; after a successful registration it is passed on
     * to uptSerialNo.
     */
    private String deviceSn;
    /**
     * Scanner shared by the scan and detect flows. Its foundDevices list collects the callback
     * contexts of scan requests, so overlapping scanBluetooths calls are all answered from the
     * same scan.
     */
    BluetoothUtils bluetoothUtils = new BluetoothUtils();

    /**
     * 功能：激活并绑定车联网设备
     */
    private void connectBluetoothDevice(CallbackContext callbackContext, JSONArray args) {
        // Moves the blocking cloud call off the calling thread; the callback is answered from the
        // pool thread.
        submitInThreadPool(() -> invokeConnectBluetoothDevice(callbackContext, args));
    }
    /**
     * 功能：激活并绑定车联网设备
     */
    private void invokeConnectBluetoothDevice(CallbackContext callbackContext, JSONArray args) {
        // Without authorization it replies with code 20001 and never calls the cloud.
        if (!BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            // 未授权
            retResult(callbackContext, 20001, true);
            return;
        }
        this.callbackContext = callbackContext;
        JsonHelper jsonHelper = JsonHelper.Holder.INSTANCE;
        JSONObject json = jsonHelper.getFirstObject(args);
        /*sn由入参获取*/
        deviceSn = jsonHelper.getStringField(json,"DeviceSn");
        String activateCode = jsonHelper.getStringField(json,"ActCode");
        jsonHelper.getIntField(json,"TimeOut");

        // Starts from the base request parameters and adds the token, the serial and the
        // activation code with line breaks removed, so a code entered as "AB\nCD" is sent as
        // "ABCD".
        Map<String, Object> params = getBaseParam();
        params.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
        params.put("SerialNo", deviceSn);
        params.put("ActivateCode", activateCode.replace("\n", ""));

      // Synchronous cloud call. A null result is answered with code 20001, the same as the
      // unauthorized case.
      OperatingResult<ResRegisterActivateResult> result = CloudServices.getInstance().getAuthSvc2().registerActivate(JSON.toJSONString(params));
        if (result != null) {
            // 注册成功后调用查询
            if (result.isSuccess() && result.Result != null) {
                // On success it fetches the user's registered device list and lets uptSerialNo
                // decide whether this serial becomes the current device. The full OperatingResult
                // is returned either way.
                ResRegisterActivateResult registerActivateResult = result.Result;
                uptSerialNo(registerActivateResult.ClientID, deviceSn, queryDeviceList());
                // Marks the download manager active only after a successful registration.
                BaseApplicationPlugin.draroNexContext.downloadManager.active = true;
            }
            // 返回注册结果
            retResult(callbackContext, JSON.toJSONString(result));
        } else {
            retResult(callbackContext, 20001, true);
        }
    }
    /**
     * 功能：解绑车联网设备
     */
    private void memberUnbindDevice(CallbackContext callbackContext, JSONArray args) {
        // Same pattern as activation: the cloud call runs on the thread pool.
        submitInThreadPool(() -> invokeMemberUnbindDevice(args, callbackContext));
    }

    /**
     * 功能：解绑车联网设备
     */
    private void invokeMemberUnbindDevice(JSONArray args, CallbackContext callbackContext){
        if(!BaseApplicationPlugin.draroNexContext.isAuthorized()){
            // 未授权
            retResult(callbackContext, 20001,true);
            return;
        }
        JSONObject json = null;
        try{
            // JSONArray.isNull(0) is true for an empty array, so an empty or missing argument
            // leaves json null and sn empty.
            if(null != args && !args.isNull(0) && args.length() > 0){
                json = args.getJSONObject(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        String sn = "";
        if(null != json && !TextUtils.isEmpty("SerialNo")){
            try{
                if(!json.isNull("SerialNo")){
                    sn = json.getString("SerialNo");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // When no serial was supplied, an empty SerialNo is still sent to the cloud.
        Map<String, Object> params = getBaseParam();
        params.put("UserToken",BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
        params.put("SerialNo", sn);

       OperatingResult<BooleanResult> result = CloudServices.getInstance().getAuthSvc2().unbindDevice(JSON.toJSONString(params));
        if(result != null){
            // The cloud result is returned to the caller first. Only on success is the local state
            // reset: stored serial and ID cleared, detection paused, channels cleared, downloads
            // reset.
            retResult(callbackContext,JSON.toJSONString(result));
            if (result.isSuccess()) {
                setUnbindDeviceEnvironment();
            }
            return;
        }
        retResult(callbackContext, 20001, true);
    }

    /**
     * 功能：扫描车联网蓝牙设备
     */
    public void scanBluetooths(CallbackContext callbackContext, JSONArray args) {
        // Timeout is in milliseconds. A missing, non-positive or unreadable value falls back to
        // 15000.
        int timeout = 0;
        JSONObject jsonObj = null;
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                jsonObj = args.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If no argument object was given, jsonObj is null. The exception thrown here is
            // caught, so timeout stays 0 and then becomes 15000.
            if (jsonObj.has("timeout")) {
                timeout = jsonObj.getInt("timeout");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "scanBluetooths: " + timeout);
        if(timeout <= 0){
            timeout = 15000;
        }

        /** 检查权限*/
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // On API 31 (S) and later, scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT instead of
        // fine location. The failure reply carries code 1 and the missing permission names as
        // data.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            permissions = new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        if (!PermissionManager.isGranted(getActivity(), permissions)) {
            Log.d(TAG, "Bluetooth scan permission is not granted.");
            BluetoothExecutorModel<Object> bluetoothExecutorModel = new BluetoothExecutorModel<>();
            bluetoothExecutorModel.code = BluetoothExecutorModel.ERROR_CODE_PERMISSION_ERRO;
            bluetoothExecutorModel.data = permissions;
            String dataResult = JSON.toJSONString(bluetoothExecutorModel);
            retResultNew(callbackContext, dataResult, false);
            return;
        }
        /** 检查蓝牙是否可用*/
        if (!BluetoothUtils.isBluetoothEnabled()) {
            // Permission is checked before the adapter state. A disabled adapter is answered with
            // code 2 and no scan.
            Log.d(TAG, "Bluetooth is not enabled.");
            BluetoothExecutorModel<Object> bluetoothExecutorModel = new BluetoothExecutorModel<>();
            bluetoothExecutorModel.code = BluetoothExecutorModel.ERROR_CODE_UNENABLE;
            String dataResult = JSON.toJSONString(bluetoothExecutorModel);
            retResultNew(callbackContext, dataResult, false);
            return;
        }

        /** 获取登录用户绑定到车联网设备序列号数据*/
        VciDevice[] bindVcis = BaseApplicationPlugin.draroNexContext.settings.state.devices;
        if (ArrayUtil.isNullOrEmpty(bindVcis)) {
            bindVcis = BaseApplicationPlugin.draroNexContext.settings.state.appInfo.getUserProfile().getVciSerialNos();
        }
        if (!ArrayUtil.isNullOrEmpty(bindVcis)) {
            final VciDevice[] devices = bindVcis;
            // Accumulates the reply. setConnDeviceInfo pre-fills it with paired devices of the
            // active VCI channels, marked as bound, and these entries count toward the completion
            // check below.
            final BluetoothExecutorModel<List<BluetoothModel>> model = new BluetoothExecutorModel<>();
            model.data = new ArrayList<>();
            setConnDeviceInfo(model);
            /** 异步等待结果返回*/
            BluetoothUtils bluetoothUtils = this.bluetoothUtils;
            // Registers this caller with the shared scanner so both the early-completion and
            // timeout paths answer it. The contains check stops the same context from being
            // answered twice.
            if(!bluetoothUtils.foundDevices.contains(callbackContext)){
                bluetoothUtils.foundDevices.add(callbackContext);
            }

            Log.d(TAG, "scanBluetooths: " + devices.length);
            // One scan serves every waiting caller. The callbacks below filter, complete early, or
            // finish on timeout.
            bluetoothUtils.startScan(getCordova().getContext(), timeout, new BluetoothScanCallback() {
               /**  扫描结果*/
                @Override
                public void onDeviceFound(BluetoothDevice device, List foundDevices) {
                    // A device is kept only if its advertised name exactly equals a bound VCI
                    // serial and its address is not yet in the model. isbind records whether the
                    // phone is already paired with that address.
                    Log.d(TAG, "onDeviceFound: " + device.getName() + " " + device.getAddress());
                    //是否为登录用户绑定设备-true
                    boolean deviceInfo = Arrays.stream(devices).filter(vci -> vci.getSerialNo().equals(device.getName())).count() > 0;
                    //是否已经搜索过本次设备信息-true
                    boolean isDevice = model.data.stream().filter(item -> item.address.equals(device.getAddress())).count() > 0;
                    //登录用户绑定设备-true 且 未在本次搜索过-true 则添加设备信息到缓存变量中
                    if (deviceInfo && !isDevice) {
                        //创建用户数据模型并填充数据
                        BluetoothModel bluetoothModel = new BluetoothModel();
                        bluetoothModel.name = device.getName();
                        bluetoothModel.address = device.getAddress();
                        bluetoothModel.isbind = BluetoothUtils.getBondedDevices().stream().filter(bonded -> bonded.getAddress().equals(device.getAddress())).count() > 0;
                        model.data.add(bluetoothModel);
                        //判断是都填充完毕
                        if (model.data.size() == devices.length) {
                            Log.d(TAG, "post : " + model.data.size() + " to ui....");
                            bluetoothUtils.cancelScan();
                            model.code = 0;
                            returnScanResult(foundDevices, model, false);
                            // 根据登录用户蓝牙备案数据绑定车联网蓝牙
                            String fixPairing = DeviceInfo.getSerialNo(AppContext.getContext());
                            if (!TextUtils.isEmpty(fixPairing)) {
                                boolean isBonded = BluetoothUtils.getBondedDevices().stream().filter(bonded -> fixPairing.equals(bonded.getName())).count() > 0;
                                boolean isNeedUnbond = Arrays.stream(devices).filter(vci -> fixPairing.equals(vci.getSerialNo())).count() > 0;
                                if (isBonded && isNeedUnbond) {
                                    BaseApplicationPlugin.draroNexContext.vciDetector.detectImmediately(500L, true);
                                }
                            }
                        }
                    }
                }
               /**  扫描结束*/
                @Override
                public void onScanFinished(List foundDevices) {
                    // Timeout path. It adds the active-channel paired devices again (deduplicated
                    // by address), refreshes channel state, then answers every waiting context and
                    // clears the list so the next scan starts with no stale callers.
                    bluetoothUtils.cancelScan();
                    model.code = 0;
                    setConnDeviceInfo(model);//切换联网扫描超时设备更新为已绑定状态
                    if (model.data.isEmpty()) {
                        Log.d(TAG, "Device not found after timeout...");
                    }
                    notifyBlueDeviceChannelState();
                    returnScanResult(foundDevices, model, true);
                    Log.d(TAG, "scanBluetooths-Finished: " + model.data.size());
                }

                @Override
                public void onScanFailed(int errorCode, String errorMessage) {
                    // Failure only cancels the scan. No reply is sent here, and the waiting
                    // contexts stay in the shared list.
                    Log.d(TAG, "onScanFailed: " + errorCode + " " + errorMessage);
                    bluetoothUtils.cancelScan();
                }
            });
        } else {
            // Code 4 tells the caller the user has no bound VCI serials to look for.
            Log.e(TAG, "Vci SerialNos is null,Interrupt Bluetooth scanning!!!");
            BluetoothExecutorModel<Object> bluetoothExecutorModel = new BluetoothExecutorModel<>();
            bluetoothExecutorModel.code = BluetoothExecutorModel.ERROR_CODE_UNBING;
            String dataResult = JSON.toJSONString(bluetoothExecutorModel);
            retResultNew(callbackContext, dataResult, false);
        }
    }

    /**
     * 功能：停止扫描车联网蓝牙设备
     */
    public void stopScanBluetooths(CallbackContext callbackContext, JSONArray args) {
        // The stop request is answered at once with no result before the scan is cancelled.
        retNoResult(callbackContext);
        if (bluetoothUtils != null) {
            bluetoothUtils.cancelScan();
        }
    }

    /**
     * 功能：获取手机已配对的蓝牙设备
     */
    private void getBondedDevices(CallbackContext callbackContext, JSONArray args) {
        // Unlike scanBluetooths, the adapter state is checked before permission, and
        // BLUETOOTH_CONNECT is required only on API 31 (S) and later.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            BluetoothExecutorModel<Object> bluetoothExecutorModel = new BluetoothExecutorModel<>();
            bluetoothExecutorModel.code = BluetoothExecutorModel.ERROR_CODE_UNENABLE;
            retResultNew(callbackContext, JSON.toJSONString(bluetoothExecutorModel), false);
            return;
        }
        String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionManager.isGranted(getActivity(), permissions)) {
            BluetoothExecutorModel<Object> bluetoothExecutorModel = new BluetoothExecutorModel<>();
            bluetoothExecutorModel.code = BluetoothExecutorModel.ERROR_CODE_PERMISSION_ERRO;
            bluetoothExecutorModel.data = permissions;
            retResultNew(callbackContext, JSON.toJSONString(bluetoothExecutorModel), false);
            return;
        }
        List<BluetoothDevice> bondedDevices = BluetoothUtils.getBondedDevices();
        List<BluetoothModel> list = new ArrayList<>();
        BluetoothExecutorModel<List<BluetoothModel>> model = new BluetoothExecutorModel<>();
        model.code = BluetoothExecutorModel.ERROR_CODE_OK;
        // Each paired device is listed with name and address only: isbind stays false and rssi
        // stays null.
        for (BluetoothDevice device : bondedDevices) {
            BluetoothModel bluetoothModel = new BluetoothModel();
            bluetoothModel.name = device.getName();
            bluetoothModel.address = device.getAddress();
            list.add(bluetoothModel);
        }
        model.data = list;
        retResultNew(callbackContext, JSON.toJSONString(model), false);
    }

    /**
     * 功能:蓝牙变更首次检测
     */
    private void startDetectImmediately(CallbackContext callbackContext, JSONArray args) {
        // Runs on the thread pool. The worker first schedules a channel-state notification 60 s
        // after the latest such request.
        submitInThreadPool(() -> invokeStartDetectImmediately(args, callbackContext));
    }

    /**
     * 功能:蓝牙变更首次检测
     */
    private void invokeStartDetectImmediately(JSONArray args, CallbackContext callbackContext) {
        //通知远程蓝牙可用
        notifyBlueDeviceChannelState(60 * 1000);
        JSONObject json = null;
        try {
            if (args != null && !args.isNull(0) && args.length() > 0) {
                json = args.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Serial of the device to switch to; it stays empty when absent, and an empty serial then
        // fails the profile lookup below.
        String serialNo = "";
        if (json != null && !TextUtils.isEmpty("serialNo")) {
            try {
                if (!json.isNull("serialNo")) {
                    serialNo = json.getString("serialNo");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the adapter is off, it asks the plugin to turn it on and then waits a fixed 1000
        // ms. It does not check that the adapter actually came on.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            // 打开蓝牙开关
            getPlugin().openDeviceBluetooth();
            // 等待蓝牙设备开启 1000ms
            CommonUtils.sleep(1000L);
        }
        // The switch succeeds only when the serial is among the profile's VCIs. TRUE is replied
        // before any pairing or detection finishes; FALSE means nothing was changed.
        if (setDeviceEnvironmentForDetect(serialNo)) {
            retResult(callbackContext, Boolean.TRUE);
            final String targetSerialNo = serialNo;
            /**
             * 是否为添加绑定车联网蓝牙
             */
            boolean bing = BluetoothUtils.getBondedDevices().stream().filter(bonded -> targetSerialNo.equals(bonded.getName())).count() > 0;
            // If no paired device has the target name, it scans for up to 60 s, pairs with the
            // first device advertising that exact name, and starts detection 500 ms after bonding.
            // If one is already paired, detection starts at once.
            if (!bing) {
                bluetoothUtils.startScan(getCordova().getContext(), 60 * 1000, new BluetoothScanCallback() {

                    @Override
                    public void onDeviceFound(BluetoothDevice device, List foundDevices) {
                        // The emptiness check guards against devices that advertise no name. A
                        // match starts bonding and then cancels the scan.
                        if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(targetSerialNo)) {
                            BluetoothUtils.createBond(getCordova().getContext(), device, new BluetoothUtils.BondingCallback() {
                                @Override
                                public void onBonded() {
                                    BaseApplicationPlugin.draroNexContext.vciDetector.detectImmediately(500L, true);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // Clears the list the scanner hands to its callbacks, which
                                    // drops any remaining entries after a bonding error.
                                    foundDevices.clear();
                                }
                            });
                            bluetoothUtils.cancelScan();
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onScanFinished(List foundDevices) {
                        // Clears the scanner's list when the detect scan ends, with or without a
                        // match.
                        foundDevices.clear();
                    }
                });
            } else {
                BaseApplicationPlugin.draroNexContext.vciDetector.detectImmediately(500L, true);
            }
        } else {
            retResult(callbackContext, Boolean.FALSE);
        }
    }

    /**
     * 功能:获取车联网设备信息
     * @param model
     */
    final void setConnDeviceInfo(BluetoothExecutorModel<List<BluetoothModel>> model){
        // For each active VCI channel, it finds the paired device whose address equals the
        // channel's name, ignoring case. That device is added once, keyed by address (again
        // ignoring case), and marked as bound.
        List<AbstractVCIChannel> channels = BaseApplicationPlugin.draroNexContext.vciDetector.channels;
        if (!ArrayUtil.isNullOrEmpty(channels)) {
            for (AbstractVCIChannel channel : channels) {
                Optional<BluetoothDevice> optional = BluetoothUtils.getBondedDevices().stream().filter(bonded -> matchesVciAddress(channel, bonded)).findFirst();
                if (optional.isPresent()) {
                    BluetoothDevice device = optional.get();
                    boolean isDevcie = model.data.stream().filter(item -> item.address.equalsIgnoreCase(device.getAddress())).findFirst().isPresent();
                    if (!isDevcie) {
                        BluetoothModel bluetoothModel = new BluetoothModel();
                        bluetoothModel.name = device.getName();
                        bluetoothModel.address = device.getAddress();
                        bluetoothModel.isbind = true;
                        model.data.add(bluetoothModel);
                    }
                }
            }
        }
    }

    //endregion


    /**
     * 通知设备通道状态
     */
    final void notifyBlueDeviceChannelState() {
        // Asks the plugin to recheck the available device channels.
        getPlugin().checkAvailableChannels(true);
    }

    /**
     * 通知设备通道状态
     */
    private void notifyBlueDeviceChannelState(int delay) {
        // Debounce example: a call at t=0 with delay 60000 starts the thread. A second call at
        // t=30 s only moves timeMillis and returns, so the thread, which polls every second,
        // notifies at about t=90 s. timeMillis is updated before the lock check, so even ignored
        // calls extend the wait.
        timeMillis = System.currentTimeMillis();
        synchronized (BluetoothExecutor.class) {
            if (threadRunning) {
                return;
            }
            threadRunning = true;
        }
        AsyncExecutor.runAsync(() -> {
            while (System.currentTimeMillis() - timeMillis < delay) {
                CommonUtils.sleep(1000L);
            }
            notifyBlueDeviceChannelState();
            synchronized (BluetoothExecutor.class) {
                threadRunning = false;
            }
        });
    }

 /**
  * Synchronized so the early-completion and timeout replies do not interleave. The same JSON goes
  * to every waiting context not yet finished. Elements must be CallbackContext, and with
  * isRecovery set the list is emptied afterwards.
  */
 final synchronized void returnScanResult(List foundDevices, BluetoothExecutorModel<List<BluetoothModel>> model, boolean isRecovery) {
        Iterator iterator = foundDevices.iterator();
        String data = JSON.toJSONString(model);
        while (iterator.hasNext()){
            CallbackContext scanCallbackContext = (CallbackContext) iterator.next();
            if(!scanCallbackContext.isFinished()){
                retResultNew(scanCallbackContext, data,false);
            }
        }

        if(isRecovery){
            foundDevices.clear();
        }
    }


    /**
     * 功能：获取当前登录用户蓝牙备案信息
     */
    private List<ResDeviceItemResult> queryDeviceList() {

        // Sends an empty SerialNo in the query. It returns null on a null result, a failed result
        // or a missing payload, and uptSerialNo accepts that null.
        Map<String, Object> params = getBaseParam();
        params.put("UserToken", BaseApplicationPlugin.draroNexContext.loginManager.getUserToken());
        params.put("SerialNo", "");
        OperatingResult<ResDeviceResult> result = CloudServices.getInstance().getAuthSvc2().queryUserBindDevice(JSON.toJSONString(params));
        if (result == null) {
            return null;
        }
        if (result.isSuccess()) {
            if (result.Result == null) {
                return null;
            }
            ResDeviceResult deviceResult = result.Result;
            return deviceResult.DeviceList;
        }
        return null;
    }

    /**
     * 设置绑定后设备环境
     */
    private void setBindDeviceEnvironment() {
        // Order: pause detection, reset downloads, reload the online profile, mark the user
        // online, then request a login.
        BaseApplicationPlugin.draroNexContext.vciDetector.pauseDetect();
        BaseApplicationPlugin.draroNexContext.downloadManager.reset();
        getPlugin().loadOnlineProfile();
        DraroNexContext.instance.loginManager.setOffline(false);
        BaseApplicationPlugin.draroNexContext.loginManager.requestLogin();
    }

    /**
     * 判断已配对设备地址是否与通道地址一致
     */
    static boolean matchesVciAddress(AbstractVCIChannel bcmDev, BluetoothDevice device) {
        // Here the channel's name holds a Bluetooth address, compared ignoring case.
        return device.getAddress().equalsIgnoreCase(bcmDev.name);
    }

    /**
     * 车联网更换绑定变更流程，设置环境为“未绑定状态”
     */
    private void setUnbindDeviceEnvironment() {
        // Clears the stored serial and device ID to empty strings, then pauses detection, drops
        // channels and resets downloads.
        DeviceInfo.setSerialNo(AppContext.getContext(), "");
        DeviceInfo.setDeviceID(AppContext.getContext(), "");
        BaseApplicationPlugin.draroNexContext.vciDetector.pauseDetect();
        BaseApplicationPlugin.draroNexContext.vciDetector.clearChannels();
        BaseApplicationPlugin.draroNexContext.downloadManager.reset();
    }

    /**
     * 设置检测设备环境
     */
    private boolean setDeviceEnvironmentForDetect(String serialNo) {
        // The serial must be one of the profile's VCIs. If it differs from the current one, the
        // previous serial is kept in manualDisLastSerialNo, the new ID and serial are stored, and
        // the environment is rebuilt. The same serial returns true with no change.
        Optional<VciDevice> optional = Arrays.stream(BaseApplicationPlugin.draroNexContext.getUserProfile().getVciSerialNos())
                .filter(vci -> vci.getSerialNo().equals(serialNo)).findAny();
        if (optional.isPresent()) {
            String current = DeviceInfo.getSerialNo(getActivity());
            if (!current.equals(serialNo)) {
                BaseApplicationPlugin.manualDisLastSerialNo = current;
                DeviceInfo.setDeviceID(getActivity(), optional.get().getClientID());
                DeviceInfo.setSerialNo(getActivity(), optional.get().getSerialNo());
                setBindDeviceEnvironment();
            }
            return true;
        } else {
            Log.e(TAG, "Vcis SerialNos is null,Interrupt Bluetooth connecting!!!");
            return false;
        }
    }

    /**
     * 更新序列号
     */
    private void uptSerialNo(String clientUid, String vciSerial, List<ResDeviceItemResult> items) {
        // The profile serial is always updated. The current device switches when none is stored,
        // or when the stored serial is missing from the returned list. For example, stored "X"
        // with a list of only "Y" switches to vciSerial. A null list keeps an existing serial.
        super.setProfileSerialNo(vciSerial, items);
        String deviceSerialNo = DeviceInfo.getSerialNo(AppContext.getContext());
        if (TextUtils.isEmpty(deviceSerialNo) || (items != null && items.stream().noneMatch(item -> item.SerialNo.equals(deviceSerialNo)))) {
            DeviceInfo.setDeviceID(AppContext.getContext(), clientUid);
            DeviceInfo.setSerialNo(AppContext.getContext(), vciSerial);
            setBindDeviceEnvironment();
        }
    }

    /**
     * Entry serialized into scan and paired-device replies; this class never sets rssi.
     */
    public static class BluetoothModel{
        public String name;
        public String address;
        public String rssi;
        public boolean isbind;
    }

    /**
     * Reply envelope: code is 0 on success or one of the constants below, and data holds the
     * payload, such as a device list or missing permissions.
     */
    public static class BluetoothExecutorModel<T>{
        public static final int ERROR_CODE_OK = 0;
        public static final int ERROR_CODE_PERMISSION_ERRO = 1;
        public static final int ERROR_CODE_UNENABLE = 2;
        public static final int ERROR_CODE_UNKNOWN = 3;
        public static final int ERROR_CODE_UNBING = 4;
        public int code;
        public T data;
    }

    /**
     * Forwards the Cordova interface to the base executor.
     */
    public BluetoothExecutor(CordovaInterface cordovaInterface) {
        super(cordovaInterface);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void invokeStartDetectImmediately(BluetoothExecutor executor, JSONArray args, CallbackContext callbackContext) { executor.startDetectImmediately(callbackContext, args); }
    /**
     * Unlike the static detect entry just above, which goes through the thread-pool wrapper, these
     * two call the workers directly and block the calling thread on the cloud call.
     */
    public static void invokeConnectBluetoothDevice(BluetoothExecutor executor, CallbackContext callbackContext, JSONArray args) { executor.invokeConnectBluetoothDevice(callbackContext, args); }
    public static void invokeMemberUnbindDevice(BluetoothExecutor executor, JSONArray args, CallbackContext callbackContext) { executor.invokeMemberUnbindDevice(args, callbackContext); }
    /**
     * Exact, case-sensitive match of a device's advertised name against a VCI serial.
     */
    public static boolean matchesVciSerialName(BluetoothDevice device, VciDevice vci) { return vci.getSerialNo().equals(device.getName()); }
    /**
     * Case-sensitive address comparison; matchesModelAddress is the case-insensitive form used for
     * channel devices.
     */
    public static boolean matchesListedAddress(BluetoothDevice device, BluetoothModel item) { return item.address.equals(device.getAddress()); }
    public static boolean matchesBondedAddress(BluetoothDevice device, BluetoothDevice bonded) { return bonded.getAddress().equals(device.getAddress()); }
    public static boolean matchesModelAddress(BluetoothDevice device, BluetoothModel item) { return item.address.equalsIgnoreCase(device.getAddress()); }
    public static boolean matchesDeviceNameForScan(String fixPairing, BluetoothDevice bonded) { return fixPairing.equals(bonded.getName()); }
    public static boolean matchesVciSerialNo(String fixPairing, VciDevice vci) { return fixPairing.equals(vci.getSerialNo()); }
    /**
     * Calls getName() on the paired device first, so the order of the comparison is the reverse of
     * matchesDeviceNameForScan.
     */
    public static boolean matchesDeviceName(String serialNo, BluetoothDevice bonded) { return bonded.getName().equals(serialNo); }
    /**
     * Compares a cloud device item's serial with the given serial, with the item side first.
     */
    public static boolean matchesDeviceItemSerialNo(String serialNo, ResDeviceItemResult item) { return item.SerialNo.equals(serialNo); }
    public static boolean matchesSerialNoEnvironment(String serialNo, VciDevice vci) { return vci.getSerialNo().equals(serialNo); }
}
