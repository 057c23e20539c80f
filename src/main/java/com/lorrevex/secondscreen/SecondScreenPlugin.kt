package com.lorrevex.secondscreen

import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.apache.cordova.CordovaPlugin
import org.json.JSONObject

/**
 *  Reads www/second-screen.json (layout, title, entry). When an external
 *  display is present, the game and the virtual pad are split across the
 *  phone and that display; without one, everything stays on one screen.
 */
class SecondScreenPlugin : CordovaPlugin(), DisplayManager.DisplayListener {

    /**
     * Display callbacks, the delayed first evaluation and bridge actions all run on this looper,
     * so the plain fields below need no locking.
     */
    private val main = Handler(Looper.getMainLooper())
    private var displays: DisplayManager? = null
    private var config: JSONObject? = null   // read once in pluginInitialize
    private var split = false
    private var cordovaShowsPad = false
    private var heldSingle = false

    companion object {
        private const val TAG = "SecondScreen"
        @Volatile
        var instance: SecondScreenPlugin? = null
    }

    private fun cordovaWebView(): WebView? =
        webView?.view as? WebView

    override fun pluginInitialize() {
        config = readConfig()
        if (config == null) {
            Log.i(TAG, "no www/second-screen.json — staying on one screen")
            return
        }
        // Set only once a config exists, so with no config instance stays null.
        instance = this
        val dm = cordova.activity.getSystemService(DisplayManager::class.java) ?: return
        displays = dm
        // Re-evaluate the split whenever displays come, go or change.
        dm.registerDisplayListener(this, main)
        cordovaWebView()?.addJavascriptInterface(Bridge(), "ShmupxSecondScreen")
        PadRelay.game = cordovaWebView()
        // First evaluation shortly after start.
        main.postDelayed({ evaluate() }, 800L)
    }

    private fun readConfig(): JSONObject? = try {
        val text = cordova.activity.assets.open("www/second-screen.json")
            .bufferedReader().use { it.readText() }
        JSONObject(text)
    } catch (_: Throwable) {
        null
    }

    /** Layout, title and split state as JSON; "{}" without a config. */
    fun infoJson(): String {
        val c = config ?: return "{}"
        return JSONObject()
            .put("layout", c.optString("layout", "classic"))
            .put("title", c.optString("title", ""))
            .put("split", split)
            .toString()
    }

    /**
     * Origin of this WebView's current page, so the other window loads
     * from the same place. Falls back to https and localhost.
     */
    private fun origin(): String {
        val current = cordovaWebView()?.url
        val uri = if (current.isNullOrEmpty()) null else Uri.parse(current)
        val scheme = when (uri?.scheme) {
            "https", "http" -> uri.scheme
            else -> "https"
        }
        val host = uri?.host ?: "localhost"
        return "$scheme://$host"
    }

    private fun gameUrl(): String =
        origin() + "/" + (config?.optString("entry", "index.html") ?: "index.html")

    private fun padUrl(): String {
        // Encoded so a title like "A&B" becomes "A%26B" and cannot break the query string.
        val layout = Uri.encode(config?.optString("layout", "classic") ?: "classic")
        val title = Uri.encode(config?.optString("title", "") ?: "")
        return origin() + "/virtual-pad/index.html?layout=" + layout + "&title=" + title
    }

    private fun externalDisplay(): Display? =
        displays?.displays?.firstOrNull {
            // Only a public, valid, powered-on display other than the built-in one counts as
            // external.
            it.displayId != Display.DEFAULT_DISPLAY && it.isValid &&
                it.state != Display.STATE_OFF &&
                it.flags and Display.FLAG_PRIVATE == 0
        }

    private fun ownDisplayId(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // If the activity has no display yet, it is treated as the phone.
            cordova.activity.display?.displayId ?: Display.DEFAULT_DISPLAY
        else
            @Suppress("DEPRECATION") cordova.activity.windowManager
                .defaultDisplay.displayId

    private fun evaluate() {
        if (config == null) return
        val ext = externalDisplay()
        if (ext == null) {
            // With no external display, the hold is released so that a display connected later
            // splits again.
            heldSingle = false
            if (split) unsplit()
            return
        }
        // heldSingle is set by playHere or by the second window closing, and cleared only when no
        // external display is found. Until then, display events leave the single screen alone.
        if (split || heldSingle) return
        splitTo(ext)
    }

    /**
     * Split modes by WHERE Cordova is running:
     *  - Cordova on the PHONE: it becomes the PAD and a second
     *    window on the external display runs the game.
     *  - Cordova on the external display: it stays the GAME
     *    and a second window on the PHONE runs the pad.
     */
    private fun splitTo(ext: Display) {
        // Where Cordova runs decides the roles. On the phone it hands the game to the external
        // display; otherwise it keeps the game and the phone gets the pad.
        val cordovaOnPhone = ownDisplayId() == Display.DEFAULT_DISPLAY
        val role = if (cordovaOnPhone) ScreenActivity.ROLE_GAME else ScreenActivity.ROLE_PAD
        val target = if (cordovaOnPhone) ext.displayId
                     else Display.DEFAULT_DISPLAY
        val url = if (cordovaOnPhone) gameUrl() else padUrl()
        val act = cordova.activity
        val intent = Intent(act, ScreenActivity::class.java)
            .putExtra(ScreenActivity.EXTRA_URL, url)
            .putExtra(ScreenActivity.EXTRA_ROLE, role)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(target)
        try {
            act.startActivity(intent, options.toBundle())
        } catch (t: Throwable) {
            Log.w(TAG, "could not open a window on display $target", t)
            return
        }
        // Set only after the launch succeeds. On failure the state stays unsplit and the next
        // display event tries again.
        split = true
        if (cordovaOnPhone) {
            // Phone: Cordova becomes the pad.
            cordovaShowsPad = true
            // Cordova's WebView is about to load the pad page, so it is no longer the relay's game
            // view.
            PadRelay.game = null
            cordovaWebView()?.loadUrl(padUrl())
        } else {
            // External display: Cordova stays the GAME; the new window is the phone pad.
            cordovaShowsPad = false
            PadRelay.game = cordovaWebView()
        }
    }

    private fun unsplit() {
        split = false
        ScreenActivity.current?.let { if (!it.isFinishing) it.finish() }
        if (cordovaShowsPad) {
            cordovaShowsPad = false
            // Reload the game only if Cordova had been switched to the pad page.
            cordovaWebView()?.loadUrl(gameUrl())
        }
        PadRelay.game = cordovaWebView()
    }

    /** Play on this screen only and stop auto-splitting. */
    fun playHere() {
        heldSingle = true
        if (split) unsplit()
    }

    /** The second window went away: the Cordova screen becomes full again. */
    fun onScreenGone(screen: ScreenActivity) {
        // Posted so the state change runs on the main looper; a second window closing after an
        // unsplit does nothing.
        main.post {
            if (!split) return@post
            heldSingle = true   // don't instantly re-split in the same display state
            unsplit()
        }
    }

    // --- DisplayListener ---

    override fun onDisplayAdded(displayId: Int) = evaluate()
    override fun onDisplayRemoved(displayId: Int) = evaluate()
    override fun onDisplayChanged(displayId: Int) = evaluate()

    // --- Page loads ---------------------------------------------------------

    override fun onMessage(id: String, data: Any?): Any? {
        if (id != "onPageFinished") return null
        val web = cordovaWebView() ?: return null
        if (cordovaShowsPad) {
            // Back must not return to the game page.
            web.clearHistory()
        } else {
            // Game page: inject the relay shim.
            PadRelay.injectShim(cordova.activity.applicationContext, web)
        }
        return null
    }

    override fun onDestroy() {
        displays?.unregisterDisplayListener(this)
        ScreenActivity.current?.finish()
        // Cleared only if no newer plugin has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    // --- Bridge with JS ---------------------------------------------------

    private inner class Bridge {
        @JavascriptInterface
        fun postPad(json: String) {
            PadRelay.push(cordova.activity.applicationContext, json)
        }

        @JavascriptInterface
        fun info(): String = infoJson()

        @JavascriptInterface
        fun swap() {
            // JavascriptInterface calls arrive off the main thread. Posting keeps all split state
            // changes on the main looper, like the display callbacks.
            main.post { playHere() }
        }
    }
}
