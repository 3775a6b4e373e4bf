/*
 * WebViewClient whose behaviour is picked by mode. In mode 1 it drives the main screen: the
 * progress bar shows while a page loads and pull-to-refresh stops when a page finishes or fails.
 * Cookies are flushed after each page, and a main-frame error switches to the offline view.
 * History updates and finished loads of internal URLs call PushRegistrar.registerWithWeb, and
 * main-frame links go to handleExternalUrl first. In mode 0 the first requested navigation is
 * taken over, sent out or loaded in the main WebView, and the view is destroyed. The
 * showingOffline flag kept here is the one FileChooserCallback.isLoading reads.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordelix.MainActivity;

import app.push.PushRegistrar;

public final class MainWebViewClient extends WebViewClient {
    // 0: throwaway view for new windows, 1: the main WebView
    public final int mode;
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // Registration runs on history updates as well as finished loads, so route changes the
        // page makes itself also re-register, but only for URLs isInternalUrl accepts.
        switch (this.mode) {
            case 1:
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    if (this.activity.isInternalUrl(uri)) {
                        PushRegistrar.registerWithWeb(webView);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.doUpdateVisitedHistory(webView, url, isReload);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        switch (this.mode) {
            case 1:
                MainActivity mainActivity = this.activity;
                View view = mainActivity.progressBar;
                // Hidden here after being shown in onPageStarted.
                view.setVisibility(View.GONE);
                SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipe;
                swipeRefreshLayout.setRefreshing(false);
                // The flag is cleared once a page finishes, unless a main-frame error has just shown
                // the offline view.
                mainActivity.showingOffline = mainActivity.offline.getVisibility() == View.VISIBLE;
                // Writes cookies to persistent storage, so a login survives the process being
                // killed.
                CookieManager.getInstance().flush();
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    if (mainActivity.isInternalUrl(uri)) {
                        PushRegistrar.registerWithWeb(webView);
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onPageFinished(webView, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        switch (this.mode) {
            case 1:
                View view = this.activity.progressBar;
                view.setVisibility(View.VISIBLE);
                return;
            default:
                super.onPageStarted(webView, url, favicon);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        switch (this.mode) {
            case 1:
                // Failures of sub-resources such as images or scripts are ignored; only a
                // main-frame failure shows the offline view.
                if (request.isForMainFrame()) {
                    MainActivity mainActivity = this.activity;
                    SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipe;
                    swipeRefreshLayout.setRefreshing(false);
                    // Set before the view is shown, so isLoading reads false as soon as the
                    // offline state begins.
                    mainActivity.showingOffline = true;
                    mainActivity.showOfflineView();
                    return;
                }
                return;
            default:
                super.onReceivedError(webView, request, error);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.mode) {
            // The view's first navigation carries the target URL. If handleExternalUrl does not
            // take it, the URL opens in the main WebView. Returning true and destroying the view
            // means the throwaway view never loads anything itself.
            case 0:
                Uri requestUrl = request.getUrl();
                MainActivity mainActivity = this.activity;
                if (!MainActivity.handleExternalUrl(mainActivity, requestUrl)) {
                    WebView webView = mainActivity.web;
                    webView.loadUrl(request.getUrl().toString());
                }
                view.destroy();
                return true;
            default:
                // Only main-frame requests may be sent out. True cancels the load once
                // handleExternalUrl takes the URL, and false lets the WebView load it, as it
                // always does for subframes.
                if (request.isForMainFrame()) {
                    Uri url = request.getUrl();
                    if (MainActivity.handleExternalUrl(this.activity, url)) {
                        return true;
                    }
                }
                return false;
        }
    }
}
