/*
 * Bridges Cordova plugin actions to the device's camera, barcode scanner, image cropper, photo
 * album and flashlight, and to profile-tool queries on a cloud member service. Most public actions
 * hand a Runnable to submitInThreadPool, whose run method calls a private run method;
 * openFlashlight runs on the calling thread, and scanBarcode checks the camera permission before
 * anything is queued. The plugin's CameraSession is the shared state: runOpenMediaSystem creates
 * it and runCloseMediaSystem clears it, and photo capture and album picking only launch while it
 * exists, so openMediaSystem has to come first. Cloud queries need a logged-in user and return the
 * OperatingResult as JSON, or code 20001 otherwise.
 */
package com.peldatix.executor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.ReqMemberCallServiceParameter;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.media.IStartActivityForResultProxy;
import com.draronex.diagnostic.fwcom.permission.OnPermissionCallback;
import com.draronex.diagnostic.fwcom.permission.PermissionManager;
import hardware.camera.CameraUtils;
import androidx.core.content.ContextCompat;
import app.media.CameraHelper;
import app.media.JsonHelper;
import app.camera.CameraSession;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 媒体设备调用执行器
 * 1、负责调用包括打开摄像头、打开扫描仪...等等
 */
public class MediaManagerExecutor extends ActionExecutor {

    public MediaManagerExecutor(CordovaInterface cordova) {
        super(cordova);
    }


    /**
     * The args array is not read; the outcome reaches the web side through retGlobalResult with
     * key MEDIA_STATE, not as a direct reply.
     */
    public void openMediaSystem(final CallbackContext callback, JSONArray args) {
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runOpenMediaSystem();
            }
        });
    }

    public  void closeMediaSystem(final CallbackContext callback, JSONArray args) {
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runCloseMediaSystem();
            }
        });
    }

    public  void capturePhoto(final CallbackContext callback, JSONArray args) {
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runCapturePhoto();
            }
        });
    }

    /**
     * The permission is only checked here, never requested. When it is missing, the reply is the
     * model serialized by fastjson, for example {"code":1,"data":["android.permission.CAMERA"]},
     * and no work is queued.
     */
    public  void scanBarcode(final CallbackContext callback, JSONArray args) {
        // 检测权限
        String[] permissions = new String[] { Manifest.permission.CAMERA };
        if(!PermissionManager.isGranted(getActivity(), permissions)) {
            BarcodeExecutorModel<String[]> model = new BarcodeExecutorModel<>();
            model.code = BarcodeExecutorModel.ERROR_CODE_PERMISSION_ERRO;
            model.data = permissions;
            String result = JSON.toJSONString(model);
            retResultNew(callback, result, false);
            return;
        }
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runScanBarcode();
            }
        });
    }

    /**
     * args is final because the Runnable reads it later on a pool thread.
     */
    public  void cropImage(final CallbackContext callback, final JSONArray args) {
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runCropImage(args);
            }
        });
    }

    public  void openAlbum(final CallbackContext callback, JSONArray args) {
        submitInThreadPool(callback, new Runnable() {
            @Override
            public void run() {
               runOpenAlbum();
            }
        });
    }

    /**
     * The CameraHelper singleton and its CameraManager are created lazily and outlive the call, so
     * torchOn keeps the last known torch state between calls.
     */
    public  void openFlashlight(final CallbackContext callback, JSONArray args) {
        if (CameraHelper.instance == null) {
            CameraHelper.instance = new CameraHelper();
        }
        CameraHelper manager = CameraHelper.instance;
        Pair<Boolean,Boolean> ret;
        try {
            if (manager.cameraManager == null) {
                manager.cameraManager = (CameraManager) AppContext.getContext().getSystemService(Context.CAMERA_SERVICE);
            }
            // 切换所有带闪光灯的后置摄像头的手电筒状态
            boolean target = !manager.torchOn;
            for (String cameraId : manager.cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.cameraManager.getCameraCharacteristics(cameraId);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (flashAvailable != null && flashAvailable && lensFacing != null) {
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        manager.cameraManager.setTorchMode(cameraId, target);
                        manager.torchOn = target;
                    }
                }
            }
            // Once the torch is off, the helper's resources are released, and the next call reuses
            // or re-creates them.
            if (!manager.torchOn) {
                manager.release();
            }
            ret = new Pair<>(Boolean.TRUE, manager.torchOn);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new Pair<>(Boolean.FALSE, manager.torchOn);
        }
        // Only the second element is sent, as the string "true" or "false"; the success flag in
        // ret.first does not reach the caller.
        retResultNew(callback,String.valueOf(ret.second.booleanValue()),false);
    }

    public  void getShowDetailById(final CallbackContext callback, final JSONArray args) {
        // This overload gets no callback, so runGetShowDetailById has to send the reply itself on
        // every path.
        submitInThreadPool(new Runnable() {
            @Override
            public void run() {
               runGetShowDetailById(args, callback);
            }
        });
    }

    /**
     * A session that already exists is kept, so repeated open calls do not replace it; MEDIA_STATE
     * 1 is reported either way.
     */
    private void runOpenMediaSystem() {
        if(getPlugin().getCameraManager() == null) {
            getPlugin().setCameraManager(new CameraSession(getActivity(),getPlugin()));
        }
        retGlobalResult("MEDIA_STATE",1);
    }

    /**
     * MEDIA_STATE 0 is reported even when no session existed.
     */
    private void runCloseMediaSystem() {
        if(getPlugin().getCameraManager() != null) {
            getPlugin().setCameraManager(null);
        }
        retGlobalResult("MEDIA_STATE",0);
    }

    /**
     * Without the permission, the request runs asynchronously: a denial opens the system
     * permission screen through startPermissionActivity, and a grant continues to
     * openCapturePhoto. The capture never starts inside the denial path.
     */
    private void runCapturePhoto() {
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        if (!PermissionManager.isGranted(getActivity(),permissions)) {
            PermissionManager request = PermissionManager.with(getActivity());
            request.permission(permissions);
            request.request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        PermissionManager.startPermissionActivity(getActivity(), permissions);
                    }
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        openCapturePhoto();
                    }
                });
        }
        else {
            openCapturePhoto();
        }
    }

    private void openCapturePhoto() {
        // Presence is checked through the older Camera API. A device with neither a back nor a
        // front camera gets an empty MEDIA_RESULT instead of a capture.
        if (!(CameraUtils.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK) || CameraUtils.hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT))) {
            retGlobalResult("MEDIA_RESULT","");
            return;
        }
        // Without an open session, or without an app that handles ACTION_IMAGE_CAPTURE, the method
        // returns and reports nothing.
        if(getPlugin().getCameraManager() != null) {
            CameraSession cameraManager = getPlugin().getCameraManager();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(cameraManager.activity.getPackageManager()) != null) {
                // createTempFile adds a generated part between prefix and suffix, so two captures
                // in the same second still get distinct file names in the app's external Pictures
                // directory.
                String prefix = "lxh_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                String path = cameraManager.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
                File storageDir = new File(path);
                File photoFile;
                try {
                    photoFile = File.createTempFile(prefix, ".jpg", storageDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed file creation leaves photoFile null, so no capture is launched and
                    // no result is reported.
                    photoFile = null;
                }
                if (photoFile != null) {
                    // Two URIs are kept on purpose. The session stores a file URI for whoever
                    // handles the result, while the camera app gets a content URI from
                    // FileProvider under the authority equal to the package name, which the
                    // manifest's provider must declare.
                    cameraManager.imageUri = Uri.fromFile(photoFile);
                    Context context = cameraManager.activity;
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName(), photoFile));
                    // A result proxy on the session takes precedence over the session's activity,
                    // so the result arrives where the proxy routes it; request code 1987 marks a
                    // photo capture.
                    IStartActivityForResultProxy proxy = cameraManager.resultProxy;
                    if (proxy != null) {
                        proxy.startActivityForResult(intent, 1987);
                    } else {
                        cameraManager.activity.startActivityForResult(intent, 1987);
                    }
                }
            }
        }
    }

    private void runScanBarcode() {
        getPlugin().startBarcodeScan();
    }

    /**
     * args is read by position: index 0 is the image path, 1 the width and 2 the height, all
     * passed unchanged to the plugin.
     */
    private void runCropImage(JSONArray args) {
        JsonHelper jh = JsonHelper.Holder.INSTANCE;
        String file =  jh.getStringAt(args,0);
        int w = jh.getIntAt(args,1);
        int h  = jh.getIntAt(args,2);
        getPlugin().cropImage(file,w,h);
    }

    private void runOpenAlbum() {
        // requestPermissions is asynchronous and this method does not wait for its answer, so the
        // picker below is launched in the same call whatever the user decides.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10000);
        }

        // The picker only opens while a session exists; request code 1988 separates album results
        // from captures (1987).
        if(getPlugin().getCameraManager() != null) {
            CameraSession cameraManager = getPlugin().getCameraManager();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            IStartActivityForResultProxy proxy = cameraManager.resultProxy;
            if (proxy != null) {
                proxy.startActivityForResult(intent, 1988);
            } else {
                cameraManager.activity.startActivityForResult(intent, 1988);
            }
        }
    }

    /**
     * Queues runQueryFaultLight on the pool without a callback, so the query method itself sends
     * the reply.
     */
    private void queryFaultLight(final CallbackContext callback,final JSONArray args) {
        submitInThreadPool(new Runnable() {
            @Override
            public void run() {
                runQueryFaultLight(args, callback);
            }
        });
    }

    /**
     * Fields of the first JSON object in args are copied into a map, which fastjson turns into the
     * JSON request body. PageIndex and PageSize go in as ints.
     */
    private void runQueryFaultLight(JSONArray args, CallbackContext callback) {
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JsonHelper jh = JsonHelper.Holder.INSTANCE;
            JSONObject json = jh.getFirstObject(args);
            String cultureInfo = jh.getStringField(json, "cultureInfo");
            String code = jh.getStringField(json, "code");
            String name = jh.getStringField(json, "name");
            String category = jh.getStringField(json, "category");
            int PageIndex = jh.getIntField(json, "PageIndex");
            int PageSize = jh.getIntField(json, "PageSize");

            Map<String, Object> params = new HashMap<>();
            params.put("cultureInfo", cultureInfo);
            params.put("code", code);
            params.put("name", name);
            params.put("category", category);
            params.put("PageIndex", PageIndex);
            params.put("PageSize", PageSize);

            ReqMemberCallServiceParameter reqParams = new ReqMemberCallServiceParameter();
            // The user token and session id from the login manager go along with the request.
            reqParams.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParams.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            reqParams.ServiceName = "draronex-profile-tools";
            reqParams.Invoke = "/faultLights/queryFaultLight";
            reqParams.ContentType = "application/json";
            reqParams.Content = JSON.toJSONString(params);

            // The member service call blocks on the pool thread; a non-null result is serialized
            // whole and returned.
            OperatingResult result = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParams);
            if (result != null) {
                String rspJson = JSON.toJSONString(result);
                retResult(callback, rspJson);
                return;
            }
        }
        // Reached when no user is logged in or the service returned null; 20001 is sent with the
        // flag set to true.
        retResult(callback, 20001, true);
    }

    private void queryCarouselsImage(final CallbackContext callback,final JSONArray args) {
        submitInThreadPool(new Runnable() {
            @Override
            public void run() {
                runQueryCarouselsImage(args, callback);
            }
        });
    }

    /**
     * Same flow as runQueryFaultLight, but only cultureInfo and code go into the body, and only
     * the user token is attached.
     */
    private void runQueryCarouselsImage(JSONArray args, CallbackContext callback) {
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JsonHelper jh = JsonHelper.Holder.INSTANCE;
            JSONObject json = jh.getFirstObject(args);
            Map<String, Object> params = new HashMap<>();
            params.put("cultureInfo", jh.getStringField(json, "cultureInfo"));
            params.put("code", jh.getStringField(json, "code"));

            ReqMemberCallServiceParameter reqParams = new ReqMemberCallServiceParameter();
            reqParams.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            reqParams.ServiceName = "draronex-profile-tools";
            reqParams.Invoke = "/carouselsImage/queryCarouselsImage";
            reqParams.Content = JSON.toJSONString(params);
            reqParams.ContentType = "application/json";

            OperatingResult result = CloudServices.getInstance().getAuthSvc2().callMemberService(reqParams);
            if (result != null) {
                String rspJson = JSON.toJSONString(result);
                retResult(callback, rspJson);
                return;
            }
        }
        retResult(callback, 20001, true);
    }

    /**
     * Unlike the other queries, the body is form-encoded, not JSON.
     */
    private void runGetShowDetailById(JSONArray args, CallbackContext callback) {
        if (BaseApplicationPlugin.draroNexContext.loginManager.isLoggedIn()) {
            JSONObject json = null;
            try {
                // A missing, null or non-object first argument leaves json null. The exception is
                // logged and swallowed.
                if (args != null && !args.isNull(0) && args.length() > 0) {
                    json = args.getJSONObject(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // id stays empty when the object or its "id" field is missing or null, and the body is
            // then just "id=".
            String id = "";
            if (json != null && !TextUtils.isEmpty("id")) {
                try {
                    if (!json.isNull("id")) {
                        id = json.getString("id");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            ReqMemberCallServiceParameter request = new ReqMemberCallServiceParameter();
            request.UserToken = BaseApplicationPlugin.draroNexContext.loginManager.getUserToken();
            request.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
            request.ServiceName = "draronex-profile-tools";
            request.Invoke = "/faultLights/getShowDetailById";
            request.Content = "id=" + id;
            request.ContentType = "application/x-www-form-urlencoded;charset=utf-8";
            OperatingResult result = CloudServices.getInstance().getAuthSvc2().callMemberService(request);
            if (result != null) {
                String rspJson = JSON.toJSONString(result);
                retResult(callback, rspJson);
                return;
            }
        }
        retResult(callback, 20001, true);
    }

    /**
     * Serialized by fastjson through its public fields. code carries ERROR_CODE_OK or
     * ERROR_CODE_PERMISSION_ERRO, and data holds the payload, which is the missing permissions in
     * the error case.
     */
    public static class   BarcodeExecutorModel<T>{
        public static final int ERROR_CODE_OK= 0;
        public static final int ERROR_CODE_PERMISSION_ERRO= 1;


        public int code;
        public T data;
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void runQueryFaultLight(MediaManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runQueryFaultLight(args, callback); }
    public static void runGetShowDetailById(MediaManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runGetShowDetailById(args, callback); }
    public static void runQueryCarouselsImage(MediaManagerExecutor executor, JSONArray args, CallbackContext callback) { executor.runQueryCarouselsImage(args, callback); }
    public static void runScanBarcode(MediaManagerExecutor executor) { executor.runScanBarcode(); }
    public static void runCloseMediaSystem(MediaManagerExecutor executor) { executor.runCloseMediaSystem(); }
    public static void runCapturePhoto(MediaManagerExecutor executor) { executor.runCapturePhoto(); }
    public static void runOpenMediaSystem(MediaManagerExecutor executor) { executor.runOpenMediaSystem(); }
    public static void runOpenAlbum(MediaManagerExecutor executor) { executor.runOpenAlbum(); }
    public static void runCropImage(MediaManagerExecutor executor, JSONArray args) { executor.runCropImage(args); }
}
