/*
 * Passes web-layer permission requests to PermissionManager and answers each one with a
 * JSON-serialized PermissionModel through the stored callback. Both entry points write the same
 * callback field that the shared permissionCallback listener reads when the answer arrives, so
 * each answer goes to the callback of the latest request.
 */
package com.peldatix.executor;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.permission.OnPermissionCallback;
import com.draronex.diagnostic.fwcom.permission.OnPermissionPageCallback;
import com.draronex.diagnostic.fwcom.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class PermissionExecutor extends ActionExecutor {

    /**
     * Each request sets this before calling PermissionManager.
     */
    private CallbackContext callbackContext;
    // 请求权限监听
    private OnPermissionCallback permissionCallback = new OnPermissionCallback() {

        @Override
        public void onGranted(List<String> permissions, boolean all) {
            PermissionModel model = new PermissionModel();
            // Code 0 is given only when all permissions were granted; a partial grant gives code 1
            // along with the list passed in. With fastjson's default settings, a null list is left
            // out of the JSON.
            model.code = all ? PermissionModel.ERROR_CODE_OK : PermissionModel.ERROR_CODE_PERMISSION_ERRO;
            if(!all) {
                model.permissions = permissions;
            }
            retResultNew(callbackContext, JSON.toJSONString(model), false);
        }

        @Override
        public void onDenied(List<String> permissions, boolean never) {
            OnPermissionCallback.super.onDenied(permissions, never);
            PermissionModel model = new PermissionModel();
            model.code = PermissionModel.ERROR_CODE_PERMISSION_ERRO;
            model.permissions = permissions;
            retResultNew(callbackContext, JSON.toJSONString(model), false);
        }
    };

    public void startPermissionActivity(CallbackContext callbackContext, JSONArray args) {
        String[] permissions = new String[args.length()];
        for (int i = 0; i < args.length(); i++) {
            String message = "";
            try {
                // A null or unreadable entry becomes an empty string, so the array keeps one slot
                // per argument.
                if (!args.isNull(i) && i < args.length()) {
                    message = args.getString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            permissions[i] = message;
        }
        this.callbackContext = callbackContext;
        // 跳转到系统设置页面请求权限
        PermissionManager.startPermissionActivity(getActivity(), permissions, new OnPermissionPageCallback() {

            @Override
            public void onDenied() {
                OnPermissionPageCallback.super.onDenied();
                // The settings page reports no list, so the still-missing permissions are worked
                // out again with isGranted. For example, asking for A and B with only B granted
                // reports [A].
                List<String> needed = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    if(!PermissionManager.isGranted(getActivity(), permissions[i])) {
                        needed.add(permissions[i]);
                    }
                }
                permissionCallback.onDenied(needed, false);
            }

            @Override
            public void onGranted() {
                // Passing null with all set to true makes the model carry code 0 and no list.
                permissionCallback.onGranted(null, true);
            }
        });
    }

    public PermissionExecutor(CordovaInterface cordova) {
        super(cordova);
    }

    public void requestPermissions(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Expects args[0] to be a JSON array of permission names. A missing or non-array first
        // element throws JSONException to the caller before any request is made.
        JSONArray jsonArray = args.getJSONArray(0);
        String[] permissions = new String[args.getJSONArray(0).length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            permissions[i] = jsonArray.getString(i);
        }
        this.callbackContext = callbackContext;
        // 封装请求
        PermissionManager permissionRequest = PermissionManager.with(getActivity());
        permissionRequest.permission(permissions);
        permissionRequest.request(permissionCallback);
    }

    public static class PermissionModel {
        public static final int ERROR_CODE_OK = 0;
        public static final int ERROR_CODE_PERMISSION_ERRO = 1;
        public static final int ERROR_CODE_UNENABLE = 2;

        public int code;
        public List<String> permissions;
    }
}
