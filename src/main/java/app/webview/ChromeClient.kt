/*
 * Connects page events to MainActivity. It copies load progress into the activity's progress bar,
 * gives pages that open new windows a fresh WebView, and turns file-input requests into a system
 * chooser. The chooser flow stores the page's callback and any camera output URI in fields of the
 * activity, then starts the chooser through the activity's launcher. If the launch throws, it
 * answers the callback itself.
 */
package app.webview

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.lordelix.MainActivity
import java.io.File

class ChromeClient(val activity: MainActivity) : WebChromeClient() {
    override fun onProgressChanged(webview: WebView, newProgress: Int) {
        // newProgress runs from 0 to 100, so it can be assigned to the bar directly.
        activity.progressBar.progress = newProgress
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val childView = WebView(activity)
        childView.webViewClient = MainWebViewClient(activity, 0)
        // The page's open-window request is finished by placing the child WebView in the message's
        // transport and sending the message back to its target.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = childView
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // Each callback must be answered exactly once, so a chooser that is still open is answered
        // with null before the new one replaces it.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback

        val accept = params.acceptTypes.filterNot { it.isBlank() }.joinToString(",").lowercase()
        // Blank entries are dropped before testing. With no accept types the camera is still
        // offered, and ["image/png", ""] becomes "image/png".
        val wantsCamera = accept.isEmpty() || accept.contains("image") || accept.contains("*/*")
        val wantsVideo = accept.contains("video")

        val mime = params.acceptTypes
            .filter { it.contains("/") }
            .toTypedArray()

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mime.size == 1) mime[0] else "*/*"
            if (mime.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mime)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        }

        val extras = mutableListOf<Intent>()
        // Cleared first so a URI from an earlier chooser is not reported for this one.
        activity.pendingUri = null

        if (wantsCamera) {
            // Camera capture is optional; any failure here is ignored.
            runCatching {
                val dir = File(activity.cacheDir, "captures").apply { mkdirs() }
                val file = File.createTempFile("foto_", ".jpg", dir)
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                activity.pendingUri = uri
                extras += Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
            }
        }

        if (wantsVideo) {
            extras += Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        }

        val chooser = Intent.createChooser(contentIntent, "Escolher arquivo")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())

        // If the launch fails, the field is cleared and the page gets null at once, so its file
        // input does not wait forever.
        return try {
            activity.fileChooserLauncher.launch(chooser)
            true
        } catch (e: Exception) {
            activity.fileChooserCallback = null
            filePathCallback.onReceiveValue(null)
            false
        }
    }
}
