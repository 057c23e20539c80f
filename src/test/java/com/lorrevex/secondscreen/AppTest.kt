package com.lorrevex.secondscreen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs under Robolectric and resets the statics that live on between tests in one sandbox. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun reset() {
        SecondScreenPlugin.instance = null
        PadRelay.game = null
        ScreenActivity.current = null
    }
}

const val GAME_URL = "https://localhost/index.html"
const val PAD_URL = "https://localhost/virtual-pad/index.html?layout=classic&title=Master%20Arena"

val looper get() = shadowOf(Looper.getMainLooper())

fun idle() = looper.idle()

fun webOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Calls the ShmupxSecondScreen bridge of [web] as the page's JavaScript does. */
fun bridge(web: WebView, method: String, vararg args: Any): Any? {
    val bridge = shadowOf(web).getJavascriptInterface("ShmupxSecondScreen")
    return bridge.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
}

/** Calls the WebViewClient of [web] as the WebView does when it has loaded [url]. */
fun pageLoaded(web: WebView, url: String) = shadowOf(web).webViewClient.run {
    onPageStarted(web, url, null)
    onPageFinished(web, url)
}

fun asset(activity: Activity, path: String) = activity.assets.open("www/$path").bufferedReader().use { it.readText() }

fun shim(activity: Activity) = asset(activity, "virtual-pad/pad-shim.js")

/** Opens a ScreenActivity as the plugin does, with [url] (none if null) and [role]. */
fun openScreen(url: String?, role: String = ScreenActivity.ROLE_GAME): ScreenActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), ScreenActivity::class.java)
        .putExtra(ScreenActivity.EXTRA_URL, url).putExtra(ScreenActivity.EXTRA_ROLE, role)
    return Robolectric.buildActivity(ScreenActivity::class.java, intent).setup().get()
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
