/*
 * Handles the feedback actions of the Cordova web layer. feedback only reports login state to the
 * callback, and selectFeedBackImg opens the system image picker through the plugin.
 * commitFeedBackInfo runs on the thread pool: it checks authorization, parses a FeedbackBean from
 * the first argument string, uploads each attached file that exists through OssUploader, and then
 * submits a FeedBackParameter to the cloud auth service. Every outcome of a commit is published
 * through retGlobalResult under an event name rather than through a CallbackContext.
 */
package com.peldatix.executor;

import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.plugin.BaseApplicationPlugin;
import com.draronex.dcloud.model.FeedbackBean;
import com.draronex.dcloud.model.OperatingResult;
import com.draronex.dcloud.parameter.FeedBackParameter;
import com.draronex.dcloud.result.BooleanResult;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.AppContext;
import com.draronex.diagnostic.framework.AppUtils;
import com.draronex.diagnostic.framework.ArrayUtil;
import com.draronex.diagnostic.framework.DeviceInfo;
import com.draronex.settings.ProfileManager;

import app.archive.FileUtils;
import oss.OssUploader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackManagerExecutor extends ActionExecutor {
    public FeedbackManagerExecutor(CordovaInterface cordovaInterface) {
        super(cordovaInterface);
    }

    public void feedback(CallbackContext callbackContext, JSONArray array) {
        // With no callback there is no one to answer, so the call does nothing.
        if (callbackContext == null) {
            return;
        }
        if (!getApp().settings.isLoggedIn()) {
            callbackContext.error("");
        } else {
            retResult(callbackContext, "");
        }
    }

    public void selectFeedBackImg(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doSelectFeedBackImg());
    }

    private void doSelectFeedBackImg() {
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // 1992 is the request code that the picker's result will carry back to the plugin.
        getPlugin().startActivityForResult(intent,1992);
    }

    public void commitFeedBackInfo(CallbackContext callbackContext, JSONArray array) {
        submitInThreadPool(callbackContext, () -> doCommitFeedBackInfo(array));
    }

    private void doCommitFeedBackInfo(JSONArray array) {
        // An unauthorized context ends the commit at once with 20001 and
        // ERR_CLOUD_CONNECTION_LOST, before any upload is tried.
        if (!BaseApplicationPlugin.draroNexContext.isAuthorized()) {
            OperatingResult<Object> operatingResult = new OperatingResult<>();
            operatingResult.ErrorCode = 20001;
            operatingResult.Message = "ERR_CLOUD_CONNECTION_LOST";
            retGlobalResult("FEED_BACK_COMMIT", operatingResult);
            return;
        }
        String str = "";
        try {
            // A null array, a null first element or an empty array leaves str empty. fastjson
            // parses an empty string to null, so these cases end in the 20003 result below.
            if (!(array == null || array.isNull(0) || array.length() <= 0)) {
                str = array.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackBean feedbackBean = (FeedbackBean) JSON.parseObject(str, FeedbackBean.class);
        if (feedbackBean == null) {
            OperatingResult<Object> operatingResult = new OperatingResult<>();
            operatingResult.ErrorCode = 20003;
            retGlobalResult("FEED_BACK_COMMIT", operatingResult);
            return;
        }
        // Files whose path does not exist are skipped: their status and ossPath stay as they were,
        // and they do not clear allUploaded.
        boolean allUploaded = true;
        if (feedbackBean != null && !ArrayUtil.isNullOrEmpty(feedbackBean.getFileList())) {
            for (FeedbackBean.FileList fileList: feedbackBean.getFileList()) {
                if (FileUtils.fileExists(fileList.getPath())) {
                    String uploadImage = OssUploader.uploadImage("Feedback", fileList.getPath());
                    if (!TextUtils.isEmpty(uploadImage)) {
                        fileList.setOssPath(uploadImage);
                        fileList.setStatus(Boolean.TRUE);
                    } else {
                        fileList.setOssPath("");
                        fileList.setStatus(Boolean.FALSE);
                        allUploaded = false;
                    }
                }
            }
        }
        //利用 object来封装，使得返回为object
        if (!allUploaded) {
            // When any upload failed, the whole file list with each file's status and ossPath is
            // sent as FEED_BACK_IMG_LIST_MIDDLE, and no feedback is submitted.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pictureList", feedbackBean.getFileList());
            retGlobalResult("FEED_BACK_IMG_LIST_MIDDLE", JSON.toJSON(jsonObject));
            return;
        }
        // The array has one slot per listed file, so three files give three oss paths. A skipped
        // file still fills its slot with whatever ossPath it already carried.
        int fileCount = ArrayUtil.isNullOrEmpty(feedbackBean.getFileList()) ? 0 : feedbackBean.getFileList().size();
        String[] strArr = new String[fileCount];
        for (int i = 0; i < fileCount; i++) {
            strArr[i] = ((FeedbackBean.FileList) feedbackBean.getFileList().get(i)).getOssPath();
        }

        ProfileManager profileManager = BaseApplicationPlugin.draroNexContext.settings.state.appInfo;
        FeedBackParameter feedBackParameter = new FeedBackParameter();
        feedBackParameter.BackType = feedbackBean.getQuestionType();
        feedBackParameter.SNo = DeviceInfo.getSerialNo(AppContext.getContext());
        feedBackParameter.Content = feedbackBean.getFeedbackContent();
        feedBackParameter.Imgs = strArr;
        feedBackParameter.Contact = feedbackBean.getContactNum();
        feedBackParameter.SessionID = BaseApplicationPlugin.draroNexContext.loginManager.getSessionID();
        // These lookups run in order inside one try. If getModel throws, AppVer, UiVer and Path
        // are all left unset, and the feedback is still submitted.
        try {
            feedBackParameter.Model = DeviceInfo.getModel(AppContext.getContext());
            feedBackParameter.AppVer = AppUtils.getVerName(AppContext.getContext());
            feedBackParameter.UiVer = profileManager.getUiPackage().getVersionName();
            feedBackParameter.Path = feedbackBean.getPath();
        } catch (Exception e) {
        }
        StateResult result = CloudServices.getInstance().getAuthSvc().submitFeedback(feedBackParameter);
        // The call counts as a success only when a result came back and isSuccess is true.
        boolean succeeded = !(result == null || !result.isSuccess());
        OperatingResult<String> operatingResult2 = new OperatingResult<>();
        if (succeeded) {
            BooleanResult data = (BooleanResult) result.data;
            // Even a successful call gives 20003 unless data.IsOK is true. The service message is
            // copied only on this path.
            operatingResult2.ErrorCode = !data.IsOK ? 20003 : 0;
            operatingResult2.Message = result.msg;
        } else {
            operatingResult2.ErrorCode = 20003;
        }
        retGlobalResult("FEED_BACK_COMMIT", operatingResult2);
    }

    // Static entry points of the Runnables and Predicates of this package (the *Task classes,
    // DispatchTask); each hands on to the method above that does the work.
    public static void runSelectFeedBackImg(FeedbackManagerExecutor executor) { executor.doSelectFeedBackImg(); }
    public static void runCommitFeedBackInfo(FeedbackManagerExecutor executor, JSONArray args) { executor.doCommitFeedBackInfo(args); }
}
