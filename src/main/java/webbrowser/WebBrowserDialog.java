/*
 * Builds a dialog that browses from a start URL in a WebView, with back, refresh, home and close
 * buttons, a progress bar and a loading/error panel. The constructor inflates the layout, sets up
 * the WebView and loads the start URL. It also routes every button through IndexedClickListener
 * into onClick, which dispatches on the view id. BrowserWebViewClient and ProgressChromeClient
 * share state with the dialog through public fields. currentUrl holds the page being navigated to,
 * and errorUrl is set when that page fails and cleared before each new load. The back button's
 * selected flag marks that history exists.
 */
package webbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.draronex.appcore.diagnosis.biz.ui.web.WebBrowsingController;
import com.ralmezo.ANYMOBIL.R;

public final class WebBrowserDialog implements View.OnClickListener {
    public AlertDialog dialog;
    public ProgressBar progressBar;
    public AppCompatTextView loadingText;
    public AppCompatImageView loadingIcon;
    public View loadingLayout;
    public View rootView;
    public AppCompatImageView backButton;
    public WebView webView;
    public Context context;
    public String url;
    /**
     * The http(s) URL most recently let through shouldOverrideUrlLoading, starting as the home
     * URL; only errors for this URL reach the panel.
     */
    public String currentUrl;
    /**
     * Empty while no error is shown; while it is set, ProgressChromeClient leaves the error panel
     * up at 100 percent.
     */
    public String errorUrl;
    public BrowserCallback callback;

    public WebBrowserDialog(Context context, String url, boolean z, BrowserCallback callback) {
        this.context = context;
        this.callback = callback;
        this.url = url;
        currentUrl = this.url;
        errorUrl = "";
        this.dialog = new AlertDialog.Builder(this.context).create();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.web_browser, null);
        this.backButton = rootView.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new IndexedClickListener(this, 0));
        this.rootView.findViewById(R.id.btn_refresh).setOnClickListener(new IndexedClickListener(this, 1));
        this.rootView.findViewById(R.id.btn_home).setOnClickListener(new IndexedClickListener(this, 2));
        this.rootView.findViewById(R.id.btn_close).setOnClickListener(new IndexedClickListener(this, 3));
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        // z picks which of two progress drawables is used.
        this.progressBar.setProgressDrawable(this.context.getResources().getDrawable(z ? R.drawable.web_browser_loading_4_ev : R.drawable.web_browser_loading, this.context.getTheme()));
        this.loadingLayout = this.rootView.findViewById(R.id.layout_loading_tips);
        this.loadingIcon = rootView.findViewById(R.id.iv_loading_tips);
        this.loadingText = rootView.findViewById(R.id.tv_loading_tips);
        webView = rootView.findViewById(R.id.web_view);
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(120);
        // 2 is WebSettings.LOAD_NO_CACHE, so each load goes to the network instead of the cache.
        settings.setCacheMode(2);
        // Runs last because loadHomePage needs webView to be set.
        loadHomePage();
    }

    /**
     * Shows the panel with the icon and a message formatted from the error code, and adds the
     * trimmed description on a second line when it is not blank. For code 404 and reason "Not
     * Found " the text is the formatted 404 message, a newline, then "Not Found". Nothing happens
     * if any panel view is null.
     */
    public static void showLoadingError(WebBrowserDialog webBrowserDialog, int i, String str) {
        if (webBrowserDialog.loadingLayout != null && webBrowserDialog.loadingText != null && webBrowserDialog.loadingIcon != null) {
            webBrowserDialog.loadingLayout.setVisibility(0);
            // -10086 stands for the plain loading state rather than an error
            if (i == -10086) {
                webBrowserDialog.loadingIcon.setVisibility(8);
                webBrowserDialog.loadingText.setText(R.string.web_browser_loading);
                webBrowserDialog.loadingText.setTextColor(Color.parseColor("#333333"));
                return;
            }
            webBrowserDialog.loadingIcon.setVisibility(0);
            String string = webBrowserDialog.context.getString(R.string.web_browser_loading_error, i);
            if (!(str == null || TextUtils.isEmpty(str.trim()))) {
                StringBuilder sb = new StringBuilder();
                sb.append(string);
                sb.append("\n");
                sb.append(str.trim());
                string = sb.toString();
            }
            webBrowserDialog.loadingText.setText(string);
            webBrowserDialog.loadingText.setTextColor(Color.parseColor("#ADB8CC"));
        }
    }

    @Override
    public final void onClick(View view) {
        // Back only acts when the button is selected, which BrowserWebViewClient and
        // ProgressChromeClient set from canGoBack, and the flag is refreshed after stepping back.
        if (view.getId() == R.id.btn_back) {
            if (this.backButton != null && this.backButton.isSelected() && this.webView != null && this.webView.canGoBack()) {
                // errorUrl is cleared before each navigation so the panel can hide when the new
                // page finishes.
                this.errorUrl = "";
                this.webView.goBack();
                if (this.backButton != null && this.webView != null) {
                    this.backButton.setSelected(this.webView.canGoBack());
                }
            }
        } else if (view.getId() == R.id.btn_refresh) {
            if (this.webView != null) {
                this.errorUrl = "";
                this.webView.reload();
            }
        } else if (view.getId() == R.id.btn_home) {
            loadHomePage();
        } else if (view.getId() == R.id.btn_close) {
            if (this.webView != null) {
                // Closing destroys the WebView and nulls it and the dialog, so later clicks and
                // callbacks skip them through their null checks.
                this.webView.clearHistory();
                this.webView.clearCache(true);
                this.webView.destroy();
                this.webView = null;
            }
            if (this.dialog != null) {
                this.dialog.dismiss();
                this.dialog = null;
            }
        }
    }

    public final void loadHomePage() {
        // With no WebView or an empty home URL nothing is loaded.
        if (this.webView != null && !TextUtils.isEmpty(this.url)) {
            this.errorUrl = "";
            this.webView.loadUrl(this.url);
        }
    }

    public interface BrowserCallback {}

    public static boolean isCurrentUrl(WebBrowserDialog webBrowserDialog, String str) {
        if (TextUtils.isEmpty(webBrowserDialog.currentUrl)) {
            return false;
        }
        return TextUtils.equals(webBrowserDialog.currentUrl, str) || TextUtils.equals(webBrowserDialog.currentUrl.replaceAll(" ", "%20"), str);
    }

    public final class BrowserWebViewClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        }

        @Override
        public final void onPageFinished(WebView webView, String str) {
        }

        @Override
        public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            // isReload is true for reloads, which leave history alone.
            if (!isReload) {
                // Reaching the home URL wipes history, so back cannot go further than home; the
                // button flag then follows canGoBack.
                if (WebBrowserDialog.this.webView != null && !TextUtils.isEmpty(WebBrowserDialog.this.url) && TextUtils.equals(WebBrowserDialog.this.url, url)) {
                    WebBrowserDialog.this.webView.clearHistory();
                }
                if (WebBrowserDialog.this.backButton != null && WebBrowserDialog.this.webView != null) {
                    WebBrowserDialog.this.backButton.setSelected(WebBrowserDialog.this.webView.canGoBack());
                }
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Returning false lets the WebView load the link; returning true cancels it.
            String uri = webResourceRequest.getUrl().toString();
            if (!TextUtils.isEmpty(uri)) {
                // Other schemes get a short toast (duration 0 is LENGTH_SHORT) and are cancelled.
                if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
                    Toast.makeText(WebBrowserDialog.this.context, R.string.web_browser_no_support_tips, 0).show();
                } else if (!uri.endsWith(".pdf") && !uri.endsWith(".PDF")) {
                    // let the WebView load ordinary http(s) links itself
                    WebBrowserDialog.this.currentUrl = uri;
                    WebBrowserDialog.this.errorUrl = "";
                    return false;
                } else if (WebBrowserDialog.this.callback != null) {
                    // PDF links are handed over instead of being loaded here
                    WebBrowsingController.openInBrowser(((androidx.camera.lifecycle.b_2) WebBrowserDialog.this.callback).b, uri);
                }
            }
            // Reached for blank URLs, non-http schemes and PDF links. The PDF check only matches
            // the endings .pdf and .PDF, and without a callback the link is dropped.
            return true;
        }

        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // Only failures of the current URL are reported, so errors from page resources with
            // other URLs leave the panel alone.
            if (WebBrowserDialog.isCurrentUrl(WebBrowserDialog.this, webResourceRequest.getUrl().toString())) {
                WebBrowserDialog.this.errorUrl = webResourceRequest.getUrl().toString();
                showLoadingError(WebBrowserDialog.this, webResourceError.getErrorCode(), webResourceError.getDescription().toString());
            }
        }

        @Override
        public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            if (WebBrowserDialog.isCurrentUrl(WebBrowserDialog.this, webResourceRequest.getUrl().toString())) {
                WebBrowserDialog.this.errorUrl = webResourceRequest.getUrl().toString();
                // The HTTP status code is passed as the error code and the reason phrase as the
                // description.
                showLoadingError(WebBrowserDialog.this, webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase());
            }
        }
    }
}
