package com.peldatix;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.peldatix.activity.ScanActivity;
import com.peldatix.executor.ActionExecutorCenter;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.FeedbackBean;
import com.draronex.diagnostic.download.DownloadTask;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.fwcom.bt.BluetoothUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import app.archive.FileUtils;
import app.camera.CameraSession;
import app.datastream.DataStreamPlayer;
import app.download2.DownloadManager;
import app.media.CameraHelper;
import app.media.UriHelper;
import app.storage.ConfigPaths;

import diag.log.DiagLog;

/**
 * 插件的具体实现
 */
public class DiagnosticApplicationPlugin extends BaseApplicationPlugin {

    /**
     * Log tag for the execute trace.
     */
    public static final String TAG = "PluginCore";

    /**
     * Request codes routed in onActivityResult; each value must differ from the others so that
     * results reach the right case.
     */
    public static final int REQUEST_CAMERA = 1987;

    public static final int REQUEST_ALBUM = 1988;

    public static final int REQUEST_BARCODE_SCAN = 1989;

    //外存储权限申请
    public static final int REQUEST_EXTERNAL_CODE = 1991;

    public static final int OPEN_GALLERY_PIC_CODE = 1992;
    //裁剪图像
    public static final int REQUEST_CROP_IMAGE = 1993;

    public static final int REQUEST_ENABLE_BLUE_TOOTH = 1994;
    /**
     * 动作执行器
     */
    private ActionExecutorCenter mActionExecutorCenter;

    private DataStreamPlayer dataStreamPlayer;
    private DownloadManager downloadTaskManager;

    private CameraSession cameraManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Default reported value when no path is found or an early step throws.
        String result = "";

        // -1 is Activity.RESULT_OK; every other result code takes the else branch below.
        if (resultCode == -1) {
            String imagePathString;
            switch (requestCode) {
                case REQUEST_CAMERA:
                    try {
                        // A null camera session throws here, the catch absorbs it, and the result
                        // stays empty.
                        CameraSession cameraManager = this.cameraManager;
                        Uri imageUri = cameraManager.imageUri;
                        // 通知媒体库扫描拍摄的图片
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        scanIntent.setData(imageUri);
                        cameraManager.context.sendBroadcast(scanIntent);
                        imagePathString = cameraManager.imageUri.toString();
                        if (TextUtils.isEmpty(imagePathString) == false &&
                                imagePathString.startsWith("file://")) {
                            imagePathString = imagePathString.substring(7);
                        }
                        result = imagePathString;
                        // The prefix is added back only for an existing non-empty file; otherwise
                        // an empty string is reported.
                        if (FileUtils.fileExistsAndNotEmpty(imagePathString)) {
                            DiagLog.info("Capture image form %s", imagePathString);
                            result = "file://" + imagePathString;
                        } else {
                            DiagLog.errorAlways("Capture image form %s, but is empty.", imagePathString);
                            result = "";
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    retGlobalResult("MEDIA_RESULT", result);
                    break;
                case REQUEST_ALBUM:
                    try {
                        // The picked path comes from the camera session and goes through the same
                        // existence check as a capture.
                        imagePathString = this.cameraManager.getPickedImagePath(intent);
                        result = imagePathString;
                        if (FileUtils.fileExistsAndNotEmpty(imagePathString)) {
                            DiagLog.info("Pick image from %s", imagePathString);
                            result = "file://" + imagePathString;
                        } else {
                            DiagLog.errorAlways("Pick image from %s, but is empty.", imagePathString);
                            result = "";
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    retGlobalResult("MEDIA_RESULT", result);
                    break;
                case REQUEST_BARCODE_SCAN:
                    String scanedCode = "";
                    try {
                        // A null intent throws here and is caught, which leaves the code empty.
                        scanedCode = intent.getStringExtra("SCAN_RESULT");
                        DiagLog.error("Scanned barcode: " + scanedCode);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // An empty string is forced only when ScanActivity.USER_CALL_EXIT is set and
                    // nothing was scanned; otherwise the extra is reported as read.
                    retGlobalResult("BARCODE_RESULT",
                            (!ScanActivity.USER_CALL_EXIT || (TextUtils.isEmpty(scanedCode) == false)) ? scanedCode : "");
                    break;
                case REQUEST_CROP_IMAGE:
                    //裁剪图像结果返回
                    String imgPath = ConfigPaths.getMarkerFilePath(AppContext.getContext());
                    /*保存地址返回*/
                    if (FileUtils.fileExists(imgPath)) {
                        // Reported only when the marker file exists; a missing file sends no crop
                        // result at all.
                        retGlobalResult("CROP_IMAGE_RESULT", "file://" + imgPath);
                    }
                    break;
                case OPEN_GALLERY_PIC_CODE:
                    // A result with no data URI reports an empty picture list.
                    if (intent.getData() != null) {
                        Context context = cordova.getContext();
                        Uri uri = intent.getData();
                        imagePathString = "";
                        // Document URIs are resolved only for the media and downloads providers;
                        // any other authority leaves the path empty.
                        if (DocumentsContract.isDocumentUri(context, uri)) {
                            // 如果是document类型的 uri, 则通过 document id 来进行处理
                            String documentId = DocumentsContract.getDocumentId(uri);
                            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                                // 使用':'分割
                                String[] parts = documentId.split(":");
                                // Example: document id "image:42" splits to "42" and gives the
                                // selection "_id=42"; an id without a colon is used whole.
                                String id = parts.length > 1 ? parts[1] : documentId;
                                String selection = MediaStore.Images.Media._ID + "=" + id;
                                imagePathString = UriHelper.getFilePathFromUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, context);

                            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                // A documentId that is not a decimal number leaves the path "".
                                try {
                                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                                    imagePathString = UriHelper.getFilePathFromUri(contentUri, null, context);
                                } catch (NumberFormatException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } else {
                            //判断 data 是不是以 "content"开头的
                            if ("content".equalsIgnoreCase(uri.getScheme())) {
                                // content URIs are resolved through a query, file URIs use their
                                // path directly, and any other scheme leaves the path empty.
                                imagePathString = UriHelper.getFilePathFromUri(uri, null, context);
                            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                                imagePathString = uri.getPath();
                            }

                        }
                        retImagePickResult(imagePathString);
                    } else {
                        retImagePickResult("");
                    }
                    break;
                case REQUEST_ENABLE_BLUE_TOOTH:
                    String openBlueToothState;
                    String state = "0";
                    // Reports "1" if Bluetooth is on after the enable request returns, else "0".
                    if (BluetoothUtils.isBluetoothEnabled()) {
                        state = "1";
                    }
                    openBlueToothState = state;
                    retGlobalResult("ENABLE_BLUETOOTH_RESULT", openBlueToothState);
                    break;
                case REQUEST_EXTERNAL_CODE:
                    // A granted storage request needs no further action.
                    break;
                default:
                    // Unrecognized request codes go to the base plugin.
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
            return;
        } else {
            switch (requestCode) {
                case REQUEST_EXTERNAL_CODE:
                    // From Android 11 (API R) on, a non-OK storage result without all-files access
                    // ends the process; with access, it goes on to the base handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            System.exit(0);//退出当前应用
                        }
                    }
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
                case OPEN_GALLERY_PIC_CODE:
                    // A cancelled or failed gallery pick still reports an empty picture list.
                    retImagePickResult("");
                    break;
                default:
                    // Non-OK results for camera, album, barcode, crop and Bluetooth go to the base
                    // handler and are not reported by this class.
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mActionExecutorCenter != null) {
            // The executor exists only after the first non-empty action, so it may still be null
            // here.
            this.mActionExecutorCenter.releaseResources();
        }
        if (this.dataStreamPlayer != null) {
            this.dataStreamPlayer.stop();
            this.dataStreamPlayer = null;
        }
        if (this.downloadTaskManager != null) {
            // Running tasks are copied into a list first, so the pausing does not happen while the
            // live collection is being walked.
            Enumeration<DownloadTask> enumeration = this.downloadTaskManager.scheduler.runningTasks.elements();
            ArrayList arrayList = new ArrayList();
            while (enumeration.hasMoreElements()) {
                arrayList.add((((DownloadTask) enumeration.nextElement())));
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((DownloadTask) it.next()).pause("");
            }
            arrayList.clear();
            Log.i("DownloadTaskScheduler", "cancel all");
            // The scheduler is stopped only after every running task has been paused.
            this.downloadTaskManager.scheduler.stop();
            this.downloadTaskManager = null;
        }
        if (this.cameraManager != null) {
            this.cameraManager = null;
        }
        // The helper is created if missing just so release can run, which means release always
        // runs on a non-null instance.
        if (CameraHelper.instance == null) {
            CameraHelper.instance = new CameraHelper();
        }
        CameraHelper.instance.release();
    }

    /**
     * 返回反馈图片数据
     */
    private void retImagePickResult(String imagePath) {
        JSONObject jsonobject;
        jsonobject = new JSONObject();
        // An empty path yields an empty pictureList; otherwise a single entry uses the path as
        // both path and id, with status true and an empty OSS path.
        ArrayList arrayList = new ArrayList();
        if (!TextUtils.isEmpty(imagePath)) {
            FeedbackBean.FileList fileList = new FeedbackBean.FileList();
            fileList.setPath(imagePath);
            fileList.setStatus(true);
            fileList.setId(imagePath);
            fileList.setOssPath("");
            arrayList.add(fileList);
        }
        jsonobject.put("pictureList", arrayList);
        // The object is sent as its JSON text under the feedback image key.
        retGlobalResult("FEED_BACK_IMG_LIST", String.valueOf(jsonobject));
    }

    @Override
    public boolean execute(String actionName, JSONArray cordovaArgs, CallbackContext callbackContext) throws JSONException {
        // The base result is ignored; this method returns true on every path that completes,
        // including an empty action name or an executor exception.
        super.execute(actionName, cordovaArgs, callbackContext);
        Log.i(TAG, "execute action:" + actionName);

        if (!TextUtils.isEmpty(actionName)) {
            try {
                // Created on the first non-empty action and reused for later ones.
                if (this.mActionExecutorCenter == null) {
                    this.mActionExecutorCenter = new ActionExecutorCenter(this.cordova);
                }
                this.mActionExecutorCenter.execute(actionName, cordovaArgs, callbackContext);
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns null until setCameraManager is called, and again after onDestroy.
     */
    public CameraSession getCameraManager() {
        return this.cameraManager;
    }

    public DataStreamPlayer getDataStreamPlayer() {
        return this.dataStreamPlayer;
    }

    public DownloadManager getDownloadTaskManager() {
        return this.downloadTaskManager;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        DiagLog.infoAlways("Plugin initialize start...");
        super.initialize(cordova, webView);
        ((MainActivity) cordova.getActivity()).setApplicationPlugin(this);
        DiagLog.infoAlways("Plugin initialize end...");
    }

    public void openDeviceBluetooth() {
        // Asks only when Bluetooth is off; the answer arrives in onActivityResult under
        // REQUEST_ENABLE_BLUE_TOOTH, and only an OK result reports its state.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), REQUEST_ENABLE_BLUE_TOOTH);
        }
    }

    public void setCameraManager(CameraSession cameraManager) {
        // Session used by the camera and album cases of onActivityResult; onDestroy drops it.
        this.cameraManager = cameraManager;
    }

    public void setDataStreamPlayer(DataStreamPlayer dataStreamPlayer) {
        // Set from outside; onDestroy stops it and clears the reference.
        this.dataStreamPlayer = dataStreamPlayer;
    }

    public void setDownloadTaskManager(DownloadManager downloadTaskManager) {
        // Set from outside; onDestroy pauses its running tasks, stops its scheduler and clears it.
        this.downloadTaskManager = downloadTaskManager;
    }

}
