/*
 * Retry handler for the offline view. Without a network it only shows a toast and the offline view
 * stays. Otherwise it hides the offline view and reloads the current page. If the WebView holds no
 * usable page, meaning its URL is null, blank, about: or data:, it loads the home URL instead.
 */
package app.webview;

import kotlin.text.StringsKt;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.lordelix.MainActivity;

public final class ReloadClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public ReloadClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.isNetworkAvailable()) {
            // Only a toast; the offline view and the showingOffline flag stay as they are.
            Toast.makeText(mainActivity, "Ainda sem conex\u00e3o.", Toast.LENGTH_SHORT).show();
        } else {
            // Hidden before loading, so the next onPageFinished finds the offline view gone and
            // clears showingOffline.
            mainActivity.hideOfflineView();
            WebView webView = mainActivity.web;
            String url = webView.getUrl();
            // about:blank or a data: page holds no site content to refetch, so those count as
            // nothing to reload.
            if (url != null && !StringsKt.isBlank(url) && !url.startsWith("about:") && !url.startsWith("data:")) {
                mainActivity.web.reload();
            } else {
                // Nothing reloadable is shown, so start again from the home page
                mainActivity.web.loadUrl(mainActivity.getHomeUrl().toString());
            }
        }
    }
}
