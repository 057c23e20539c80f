package com.lorrevex.secondscreen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * Relays raw pad frames from the pad WebView (ScreenActivity/PadBridge) into
 * the game WebView, where pad-shim hands them to `__cmgVirtualPadPush`.
 */
object PadRelay {
    /**
     * Written on the main thread by ScreenActivity and read from the JavaScript bridge thread in
     * push(), so it is volatile.
     */
    @Volatile var game: WebView? = null
    private val main = Handler(Looper.getMainLooper())
    private const val MAX_MESSAGE = 512
    @Volatile private var shimSource: String? = null

    private fun shim(ctx: Context): String {
        // The first read is cached, including a failed read stored as "", so injectShim() stays a
        // no-op after a failure.
        shimSource?.let { return it }
        val s = try {
            ctx.assets.open("www/virtual-pad/pad-shim.js").bufferedReader().use { it.readText() }
        } catch (_: Throwable) { "" }
        shimSource = s
        return s
    }

    /** Inject the shim into the game WebView. Called on every game page load
        (WebViewClient.onPageFinished, ScreenActivity) and again from push()
        when the shim is not there yet. */
    fun injectShim(ctx: Context, view: WebView) {
        val s = shim(ctx)
        if (s.isEmpty()) return
        // Posted because evaluateJavascript must run on the main thread, and this may be reached
        // from a result callback.
        main.post { try { view.evaluateJavascript(s, null) } catch (_: Throwable) {} }
    }

    /** Push one pad message into the game WebView. If the shim is missing
        (the call returns 0), it is injected and the call is retried once. */
    fun push(ctx: Context, json: String) {
        // Oversized messages are dropped silently.
        if (json.length > MAX_MESSAGE) return
        val view = game ?: return
        // JSONObject.quote makes the payload one JS string literal; the callback then receives "1"
        // or "0" as JSON text.
        val call = "(function(m){if(window.__cmgVirtualPadPush){window.__cmgVirtualPadPush(m);return 1}return 0})(" +
                JSONObject.quote(json) + ")"
        main.post {
            try {
                view.evaluateJavascript(call) { result ->
                    if (result == "0") {
                        injectShim(ctx, view)
                        // Posted after injectShim's post, so the retry runs after the shim; its
                        // result is ignored, so there is only one retry.
                        main.post { try { view.evaluateJavascript(call, null) } catch (_: Throwable) {} }
                    }
                }
            } catch (_: Throwable) {}
        }
    }
}
