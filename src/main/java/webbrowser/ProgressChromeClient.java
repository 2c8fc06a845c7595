/*
 * Drives the dialog's progress bar from WebView load progress. Once a page reaches 100, it updates
 * the back button and hides the loading panel unless an error was recorded.
 */
package webbrowser;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralmezo.ANYMOBIL.R;

public final class ProgressChromeClient extends WebChromeClient {

    public final WebBrowserDialog browser;

    public ProgressChromeClient(WebBrowserDialog webBrowserDialog) {
    this.browser = webBrowserDialog;
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        if (this.browser.progressBar != null) {
            this.browser.progressBar.setVisibility(View.VISIBLE);
            this.browser.progressBar.setProgress(i);
            if (i == 100) {
                this.browser.progressBar.setVisibility(View.INVISIBLE);
                if (this.browser.backButton != null && this.browser.webView != null) {
                    this.browser.backButton.setSelected(this.browser.webView.canGoBack());
                }
                // A non-empty errorUrl means showLoadingError filled the panel for this page, so
                // the panel is left on screen.
                if (!TextUtils.isEmpty(this.browser.errorUrl)) {
                    return;
                }
                // Visibility 8 is View.GONE; the text and colour are reset to the loading state so
                // the panel shows loading, not an old error, the next time it appears.
                if (this.browser.loadingLayout != null && this.browser.loadingText != null && this.browser.loadingIcon != null && this.browser.loadingLayout.getVisibility() != 8) {
                    this.browser.loadingLayout.setVisibility(8);
                    this.browser.loadingIcon.setVisibility(8);
                    this.browser.loadingText.setText(R.string.web_browser_loading);
                    this.browser.loadingText.setTextColor(Color.parseColor("#333333"));
                }
            }
        }
    }
}
