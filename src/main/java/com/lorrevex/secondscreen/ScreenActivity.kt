package com.lorrevex.secondscreen

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.IOException

/**
 * The second screen. One of these hosts a WebView on the companion display.
 *
 * role "game" renders the game; its WebView is the target of PadRelay and
 * gets the pad-shim injected after each page load.
 *
 * role "pad" renders the controller UI and exposes
 * ShmupxSecondScreen.postPad(json) so controller input crosses over.
 *
 * Content is served from the bundled "www" assets through a WebViewAssetLoader
 * bound to the host of the loaded URL.
 */
class ScreenActivity : Activity() {

    private var web: WebView? = null
    var role: String = ROLE_GAME
        private set

    companion object {
        const val EXTRA_URL = "com.lorrevex.secondscreen.URL"
        const val EXTRA_ROLE = "com.lorrevex.secondscreen.ROLE"
        const val ROLE_GAME = "game"
        const val ROLE_PAD = "pad"
        /**
         * Points at the most recently created screen; onDestroy clears it only while it still
         * points at that instance.
         */
        @Volatile var current: ScreenActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        // A missing role is treated as the game screen.
        role = intent.getStringExtra(EXTRA_ROLE) ?: ROLE_GAME
        // With no URL the activity finishes before any WebView exists, so onDestroy skips the
        // WebView cleanup.
        val url = intent.getStringExtra(EXTRA_URL) ?: run { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val uri = Uri.parse(url)
        // Plain http is served only when the URL itself is http; otherwise the loader matches
        // https only.
        val loader = WebViewAssetLoader.Builder()
            .setDomain(uri.host ?: "localhost")   // carry a game-chosen host through, or the loader intercepts nothing
            .setHttpAllowed(uri.scheme == "http")
            .addPathHandler("/", WwwHandler(this))
            .build()

        val webView = WebView(this).also { web = it }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // File and content access are off; bundled files reach the page only through the asset
            // loader.
            allowFileAccess = false
            allowContentAccess = false
        }
        webView.setBackgroundColor(Color.BLACK)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // A null result lets the WebView fetch the request itself.
            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)

            override fun onPageFinished(v: WebView, loaded: String?) {
                // The game WebView needs the shim after every page load so
                // relayed pad input reaches the page.
                if (role == ROLE_GAME) {
                    PadRelay.injectShim(applicationContext, v)
                }
            }
        }

        // Only the pad page gets the bridge; the game page is instead the relay target.
        if (role == ROLE_PAD) {
            webView.addJavascriptInterface(PadBridge(), "ShmupxSecondScreen")
        } else {
            PadRelay.game = webView   // pushes target this WebView directly
        }
        setContentView(webView)
        immersive()
        webView.loadUrl(url)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied on focus gain because the system bars can come back.
        if (hasFocus) immersive()
    }

    private fun immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Treat back on the panel as "bring gameplay home" when the plugin is there.
        SecondScreenPlugin.instance?.playHere() ?: super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Pause the game WebView only when the activity is finishing.
        if (role == ROLE_GAME && isFinishing) web?.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        val wv = web
        web = null
        if (wv != null) {
            // Cleared before destroy so no new pushes are sent to this WebView.
            if (PadRelay.game === wv) PadRelay.game = null
            // Tell the plugin this screen is gone.
            SecondScreenPlugin.instance?.onScreenGone(this)
            // Failures are swallowed so super.onDestroy() still runs.
            try { wv.stopLoading(); wv.destroy() } catch (_: Throwable) {}
        }
        super.onDestroy()
    }

    /** postPad(json) from the pad WebView -> relayed into the game WebView. */
    private inner class PadBridge {
        @JavascriptInterface
        fun postPad(json: String) {
            // Runs on the bridge thread; PadRelay posts to the main thread itself.
            PadRelay.push(applicationContext, json)
        }

        /** Device info from the plugin, or "{}" when there is none. */
        @JavascriptInterface
        fun info(): String = SecondScreenPlugin.instance?.infoJson() ?: "{}"

        /** Asks the plugin to bring gameplay back here. */
        @JavascriptInterface
        fun swap() {
            // The bridge thread is not the UI thread, so playHere() is posted there.
            runOnUiThread { SecondScreenPlugin.instance?.playHere() }
        }
    }

    /** Serves the bundled web content for any request path; an empty path or
        one ending in "/" resolves to index.html. */
    private class WwwHandler(private val ctx: Context) : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            // For example, "" becomes "index.html", "lvl/" becomes "lvl/index.html", and "a/b.js"
            // opens "www/a/b.js".
            val rel = if (path.isEmpty() || path.endsWith("/")) path + "index.html" else path
            return try {
                val stream = ctx.assets.open("www/$rel")
                WebResourceResponse(mimeFor(rel), null, stream)
            } catch (e: IOException) {
                // A missing asset yields null, so the request is not answered from the bundle.
                null
            }
        }
        private fun mimeFor(path: String): String {
            // For example, "app.MJS" gives "mjs" and text/javascript; a name with no dot falls
            // through to application/octet-stream.
            val ext = path.substringAfterLast('.', "").lowercase()
            return when (ext) {
                "html", "htm" -> "text/html"
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "json" -> "application/json"
                "wasm" -> "application/wasm"
                else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            }
        }
    }
}
