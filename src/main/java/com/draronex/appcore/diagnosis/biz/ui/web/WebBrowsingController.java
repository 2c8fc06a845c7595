/*
 * Shows a web page in one of two ways, chosen by an integer "TYPE" in a Bundle: type 1 opens a
 * WebBrowserDialog stretched to a transparent, full-screen, immersive window, and type 2 hands the
 * "URL" to AppUtils.webBrowsing. WebBrowsingItem.getBundle writes exactly the keys callWebBrowsing
 * reads, so an item can be turned straight into a call.
 */
package com.draronex.appcore.diagnosis.biz.ui.web;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.camera.lifecycle.b_2;

import com.draronex.diagnostic.framework.AppUtils;

import webbrowser.WebBrowserDialog;

import diag.log.DiagLog;

/**
 * 网页类型弹窗显示
 */
public class WebBrowsingController {
    private static final String TAG = "WebBrowsing";

    /**
     * 按类型显示网页: 1 弹窗, 2 浏览器
     *
     * @param context    当前界面
     * @param isPageFull 传给弹窗
     * @param bundle     含 TYPE 与 URL
     * @return 仅在用浏览器打开时为 true
     */
    public static boolean callWebBrowsing(Context context, boolean isPageFull, Bundle bundle) {
        // A null bundle or a missing key only logs and falls through to return false, and nothing
        // is shown.
        if (bundle == null) {
            DiagLog.errorAlways("%s call success, but bundle is null...", TAG);
        } else if (bundle.containsKey("TYPE") == false) {
            DiagLog.errorAlways("%s call success, bundle has no type...", TAG);
        } else if (bundle.containsKey("URL") == false) {
            DiagLog.errorAlways("%s call success, bundle has no url...", TAG);
        } else {
            // Bundle.getInt gives 0 when TYPE was stored as another type, which ends in the
            // default branch.
            int type = bundle.getInt("TYPE");
            String url = bundle.getString("URL");
            switch (type) {
                case 1:
                    WebBrowserDialog webBrowserDialog = new WebBrowserDialog(context, url, isPageFull, new b_2(context));

                    // If the dialog is missing or already on screen, nothing happens. Either way
                    // this branch returns false, like every path except type 2.
                    if (webBrowserDialog.dialog != null && !webBrowserDialog.dialog.isShowing()) {
                        webBrowserDialog.dialog.show();
                        // The window is configured after show(), so the content view, size and
                        // flags apply to the dialog already displayed.
                        Window window = webBrowserDialog.dialog.getWindow();
                        window.setContentView(webBrowserDialog.rootView);
                        //设置背景无颜色
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        //设置对话框大小为 满屏
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.gravity = Gravity.CENTER;
                        // This assignment replaces all window flags with the dim flag alone, and
                        // FLAG_FULLSCREEN is added back by setFlags below.
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        window.setAttributes(layoutParams);
                        // 隐藏多余布局
                        View decorView = window.getDecorView();
                        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        decorView.setSystemUiVisibility(uiOptions);
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    break;

                case 2:
                    showWebBrowsing(context, url);
                    // Only this branch returns true, telling the caller the URL was passed to
                    // AppUtils.webBrowsing.
                    return true;

                default:
                    DiagLog.errorAlways("%s call success, bundle has unknown type %d...", TAG, type);
                    break;
            }
        }
        return false;
    }

    /**
     * Opens the URL the same way as type 2, but without any Bundle or type check.
     */
    public static void openInBrowser(Context context, String url) {
        showWebBrowsing(context, url);
    }

    private static void showWebBrowsing(Context context, String url) {
        AppUtils.webBrowsing(context, url);
    }

    public interface OnWebBrowsingCallback {
        void onWebBrowsingCalled(WebBrowsingItem item);
    }

    public static class WebBrowsingItem {
        public int browsingType;
        public String browsingUrl;

        /**
         * Uses the same keys callWebBrowsing checks, so its output passes those checks; a null URL
         * is still stored and passed on.
         */
        public Bundle getBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", this.browsingType);
            bundle.putString("URL", this.browsingUrl);
            return bundle;
        }
    }
}
