/*
 * Routes WebView download requests. A URL other than blob: or data: becomes a DownloadTask. That
 * task runs at once, except on versions below API 29 without storage write permission: there it is
 * kept in the activity's pendingDownload while the permission is requested with code 7. blob: and
 * data: URLs are handled by injecting script into the page. The script fetches the URL, reads the
 * result with FileReader into a data URL, and passes it with a guessed name and type to
 * AndroidApp.saveDataUrl.
 */
package app.webview;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import kotlin.text.StringsKt;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.lordelix.MainActivity;

import java.util.Objects;

public final class DownloadStartListener implements android.webkit.DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Objects.requireNonNull(url);
        MainActivity mainActivity = this.activity;
        if (!url.startsWith("blob:") && !url.startsWith("data:")) {
            DownloadTask task = new DownloadTask(url, contentDisposition, mimeType, mainActivity, userAgent);
            // Writing to public Downloads before API 29 needs WRITE_EXTERNAL_STORAGE, so the task
            // is stored first and the permission asked for.
            if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(mainActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                mainActivity.pendingDownload = task;
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7);
            } else {
                task.invoke();
            }
        } else {
            // blob: and data: URLs are read inside the page and handed to the JavaScript bridge
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            WebView webView = mainActivity.web;
            String quotedUrl = MainActivity.quoteForJs(url);
            Objects.requireNonNull(fileName);
            // Every value is passed through quoteForJs before it is spliced into the script text.
            // The blob's own type wins over the mime type reported here, which becomes an empty
            // string when null. Any fetch error shows a toast through the bridge instead of
            // saving.
            webView.evaluateJavascript(StringsKt.trimIndent("\n        (async () => { try {\n          const b = await (await fetch("
                    + quotedUrl
                    + ")).blob();\n          const r = new FileReader();\n          r.onloadend = () => AndroidApp.saveDataUrl(r.result, "
                    + MainActivity.quoteForJs(fileName) + ", b.type || " + MainActivity.quoteForJs(mimeType == null ? "" : mimeType)
                    + ");\n          r.readAsDataURL(b);\n        } catch (e) { AndroidApp.toast('N\u00e3o foi poss\u00edvel baixar.'); } })();\n      "),
                    null);
        }
    }
}
