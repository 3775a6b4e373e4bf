/*
 * Shows the site in one WebView as the app's main screen. onCreate finds the views, sets up
 * cookies and WebView settings, and exposes two JavaScript bridges. It then prepares the
 * notification channel, requests notification permission and starts push registration. Finally it
 * loads the launch link if it is in-site, or the home page, or shows the offline view when there
 * is no network. isInternalUrl decides which links stay inside the WebView, and handleExternalUrl
 * hands the others to other apps. The lifecycle callbacks pass resume and pause on to the WebView,
 * flush cookies, and save or restore its history.
 */
package com.lordelix

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.push.NotificationChannels
import app.push.PushJsBridge
import app.push.PushRegistrar
import app.push.PushTokenHandler
import app.webview.ChromeClient
import app.webview.DownloadBridge
import app.webview.DownloadStartListener
import app.webview.DownloadTask
import app.webview.FileChooserCallback
import app.webview.MainWebViewClient
import app.webview.ReloadClickListener

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var web: WebView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var offline: android.view.View
    lateinit var progressBar: ProgressBar

    /**
     * Its host defines the site: isInternalUrl accepts this host and any subdomain of it.
     */
    val homeUrl: Uri = Uri.parse("https://webapp.example")

    /**
     * Set to true when onCreate shows the offline view instead of loading a page.
     */
    @JvmField
    var showingOffline = false
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pendingUri: Uri? = null

    /**
     * Run by onRequestPermissionsResult once write-storage permission is granted, and cleared
     * there whether the permission was granted or denied.
     */
    @JvmField
    var pendingDownload: DownloadTask? = null

    // Hands the picked files (or the captured media) back to the pending web file chooser
    val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserCallback(this)::onActivityResult)

    companion object {
        private const val REQ_WRITE_STORAGE = 7
        private const val REQ_POST_NOTIFICATIONS = 8
        private const val PREFS = "push"
        private const val KEY_ASKED_PERM = "askedPerm"

        // Wraps a value in single quotes as a JavaScript string literal
        @JvmStatic
        fun quoteForJs(s: String) =
            "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ") + "'"

        // Opens links outside the site in other apps; returns true when the WebView must not load them
        @JvmStatic
        fun handleExternalUrl(activity: MainActivity, uri: Uri): Boolean {
            // In-site http(s) links return false, so the WebView loads them itself.
            if (activity.isInternalUrl(uri)) return false
            // A URI with no scheme returns true and nothing is opened, so the WebView drops it.
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return true
            // These schemes are left for the WebView to handle.
            when (scheme) {
                "blob", "data", "about", "javascript" -> return false
            }
            try {
                // mailto opens an email composer, tel opens the dialer without placing a call, and
                // any other scheme becomes a plain view intent.
                val intent = when (scheme) {
                    "intent" -> Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                        // Adding BROWSABLE and clearing the component and selector mean a parsed
                        // intent: link cannot target a named component; only browsable activities
                        // can match it.
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                    "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
                    "tel" -> Intent(Intent.ACTION_DIAL, uri)
                    else -> Intent(Intent.ACTION_VIEW, uri)
                }
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no app handles an intent: link, its browser_fallback_url extra, if present,
                // is opened as a view intent; failures at either step are ignored.
                if (scheme == "intent") {
                    val fallback = runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url") }.getOrNull()
                    if (fallback != null) {
                        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback))) }
                    }
                } else {
                    Toast.makeText(activity, "Nenhum app para abrir este link.", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {}
            // Returns true even when the launch failed, so the WebView never loads an outside link
            // itself.
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must be called before super.onCreate. A keep-on-screen condition of
        // false dismisses the splash at the first frame.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        splashScreen.setKeepOnScreenCondition { false }
        // Reports fully drawn 3000 ms after creation, whether or not the page has finished
        // loading.
        window.decorView.postDelayed({ reportFullyDrawn() }, 3000)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.webView)
        swipe = findViewById(R.id.swipeRefresh)
        offline = findViewById(R.id.offlineView)
        progressBar = findViewById(R.id.progressBar)

        findViewById<Button>(R.id.btnRetry).setOnClickListener(ReloadClickListener(this))

        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.accent))
        // Pull-to-refresh only starts when the page is scrolled to the top; otherwise a downward
        // swipe scrolls the page instead.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        swipe.setOnRefreshListener { web.reload() }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            // Lets pages ask for new windows, including from script without a user gesture;
            // serving those requests is up to the WebChromeClient set below.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends an app identifier to the default user agent, which is sent with every
            // request.
            userAgentString = "$userAgentString LordeLixApp/1.1.0 (com.example.webapp)"
        }

        // Every page loaded in this WebView sees these objects as window.AndroidApp and
        // window.AndroidPush.
        web.addJavascriptInterface(DownloadBridge(this), "AndroidApp")
        web.addJavascriptInterface(PushJsBridge(applicationContext), "AndroidPush")

        // Channels exist only from API 26, and the channel is created only when it is not already
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null && NotificationChannels.getAvisosChannel(nm) == null) {
                val ch = NotificationChannels.createAvisosChannel().also { NotificationChannels.setChannelDescription(it) }
                nm.createNotificationChannel(ch)
            }
        }

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The prompt appears at most once per install on API 33+, because the flag is saved before
        // asking; a dismissed prompt is not shown again.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean(KEY_ASKED_PERM, false) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            prefs.edit { putBoolean(KEY_ASKED_PERM, true) }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS)
        }

        // If Firebase is initialised, the token is fetched asynchronously and handed to
        // PushTokenHandler. If Firebase is not initialised, or the fetch throws, registration
        // falls back to ensureInstallRegistered.
        if (runCatching { FirebaseApp.getApps(applicationContext).isNotEmpty() }.getOrDefault(false)) {
            runCatching {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(PushTokenHandler(applicationContext))
            }.onFailure {
                PushRegistrar.ensureInstallRegistered(applicationContext)
            }
        } else {
            PushRegistrar.ensureInstallRegistered(applicationContext)
        }

        web.webViewClient = MainWebViewClient(this, 1)
        web.webChromeClient = ChromeClient(this)
        web.setDownloadListener(DownloadStartListener(this))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the WebView history and closes the activity only at its first
                // page.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // A launch link is used only if it is in-site; anything else falls back to the home page.
        val data = intent?.data?.takeIf { isInternalUrl(it) }?.toString()
            ?: homeUrl.toString()
        // restoreState returns non-null when saved history was restored, and then nothing new is
        // loaded. The clients above are already attached by this point.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) return
        if (isNetworkAvailable()) web.loadUrl(data) else { showOfflineView(); showingOffline = true }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request is handled here. An empty result (a cancelled prompt) counts as
        // a denial and shows a short toast.
        if (requestCode == REQ_WRITE_STORAGE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, "Sem permissão para salvar em Downloads.", Toast.LENGTH_SHORT).show() else pendingDownload?.invoke()
            pendingDownload = null; return
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // In-site links arriving at the running activity load in the existing WebView; other links
        // are ignored.
        intent.data?.takeIf { isInternalUrl(it) }?.let { web.loadUrl(it.toString()) }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // On every resume, push registration with the web page repeats whenever the current page
        // is in-site.
        web.url?.let { url -> if (isInternalUrl(Uri.parse(url))) { PushRegistrar.registerWithWeb(web) } }
    }

    /**
     * Cookies are flushed to persistent storage before the WebView pauses.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush(); web.onPause() }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); web.saveState(out) }

    /**
     * INVISIBLE keeps the refresh layout's space, so the offline view overlays it without a
     * relayout.
     */
    fun showOfflineView() { offline.visibility = View.VISIBLE; swipe.visibility = View.INVISIBLE }
    fun hideOfflineView() { offline.visibility = View.GONE; swipe.visibility = View.VISIBLE }

    fun isInternalUrl(uri: Uri): Boolean {
        val urlHost = uri.host ?: return false; val homeHost = homeUrl.host ?: return false
        if (uri.scheme != "https" && uri.scheme != "http") return false
        // The leading dot blocks look-alikes: with home host example.com, m.example.com passes but
        // badexample.com fails.
        return urlHost == homeHost || urlHost.endsWith(".$homeHost")
    }

    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Checks only that the active network reports the INTERNET capability; no network, or no
        // capabilities, returns false.
        val nw = cm.activeNetwork ?: return false; val caps = cm.getNetworkCapabilities(nw) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
