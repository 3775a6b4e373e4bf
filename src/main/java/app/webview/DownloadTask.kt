/*
 * Runs a web download through the system DownloadManager as a callable object. Invoking it builds
 * a request for the URL that carries the WebView's user agent and cookies. The file is saved to
 * the public Downloads folder under a file name guessed from the URL, content disposition and MIME
 * type. A toast reports whether the request was queued.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import com.lordelix.MainActivity

class DownloadTask(
    private val url: String,
    private val contentDisposition: String?,
    private val mimeType: String?,
    private val activity: MainActivity,
    private val userAgent: String?
) : () -> Unit {
    override fun invoke() {
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)

            // With no agent given, the main WebView's own agent string is sent.
            val agent = userAgent ?: activity.web.settings.userAgentString
            request.addRequestHeader("User-Agent", agent)

            // DownloadManager fetches outside the WebView, so the session's cookies for this URL
            // are copied in by hand. No header is added when the URL has none.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie)
            }

            request.setTitle(fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(activity, "Baixando $fileName…", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(activity, "Falha no download.", Toast.LENGTH_SHORT).show()
        }
    }
}
