/*
 * Starts the app through MainActivity and checks how SecondScreenPlugin splits the game and the
 * virtual pad between the phone and an external display that ShadowDisplayManager adds or removes.
 * When Cordova runs on the phone, the game moves to a ScreenActivity started on the external
 * display and Cordova shows the pad. When Cordova starts on the external display, the pad goes to
 * the phone instead. The tests follow which WebView PadRelay.game points at, when a split is held
 * back after the user chose one screen, and how pad input and the shim reach the game.
 */
package com.lorrevex.secondscreen

import android.app.ActivityOptions
import android.view.Display
import android.webkit.WebView
import com.lorrevex.masterarenamod.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

class SecondScreenPluginTest : AppTest() {
    /**
     * Set by launch and read by the helpers that inspect the activities it started.
     */
    private lateinit var main: MainActivity

    /** Starts the app with MainActivity on [displayId] and returns Cordova's WebView. */
    private fun launch(displayId: Int = Display.DEFAULT_DISPLAY): WebView {
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
        // The launch options carry the display id, so the plugin can tell which display Cordova's
        // activity is on.
        main = Robolectric.buildActivity(MainActivity::class.java, null, options).setup().get()
        return SecondScreenPlugin.instance!!.webView.view as WebView
    }

    /**
     * The tests read the started activity right after this call without idling, so the split
     * follows the display change at once.
     */
    private fun addDisplay() = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)

    /** Builds the ScreenActivity from the intent and options that the plugin started it with. */
    private fun openStartedScreen(): ActivityController<ScreenActivity> {
        // Taking the started entry rather than peeking at it empties the queue, which
        // assertNoSplit relies on.
        val started = shadowOf(main).nextStartedActivityForResult
        return Robolectric.buildActivity(ScreenActivity::class.java, started.intent, started.options).setup()
    }

    /**
     * Null means the plugin has started no ScreenActivity since the last one was taken.
     */
    private fun assertNoSplit() = assertNull(shadowOf(main).nextStartedActivityForResult)

    @Test
    fun start() {
        val web = launch()
        val plugin = SecondScreenPlugin.instance!!
        // The static instance is the same object that Cordova's plugin manager registered under
        // the name SecondScreen.
        assertSame(plugin, plugin.webView.pluginManager.getPlugin("SecondScreen"))
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        assertNotNull(shadowOf(web).getJavascriptInterface("ShmupxSecondScreen"))
        assertSame(web, PadRelay.game)
    }

    @Test
    fun splitWithCordovaOnThePhone() {
        val web = launch()
        val external = addDisplay()
        val started = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(GAME_URL, started.intent.getStringExtra(ScreenActivity.EXTRA_URL))
        assertEquals(ScreenActivity.ROLE_GAME, started.intent.getStringExtra(ScreenActivity.EXTRA_ROLE))
        // The game window goes to the display just added, while Cordova's own WebView switches to
        // the pad page.
        assertEquals(external, ActivityOptions.fromBundle(started.options).launchDisplayId)
        assertEquals(PAD_URL, shadowOf(web).lastLoadedUrl)
        val screen = openStartedScreen().get()
        assertEquals(GAME_URL, shadowOf(webOf(screen)).lastLoadedUrl)
        assertSame(webOf(screen), PadRelay.game)
    }

    @Test
    fun splitWithCordovaOnTheExternalDisplay() {
        val web = launch(addDisplay())
        // Idling for 800 ms lets the plugin's posted work run before the started activity is
        // checked.
        looper.idleFor(Duration.ofMillis(800))
        val started = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(PAD_URL, started.intent.getStringExtra(ScreenActivity.EXTRA_URL))
        assertEquals(ScreenActivity.ROLE_PAD, started.intent.getStringExtra(ScreenActivity.EXTRA_ROLE))
        assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(started.options).launchDisplayId)
        val screen = openStartedScreen().get()
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        assertSame(web, PadRelay.game)
        // The pad on the phone relays into Cordova's game and plays here on swap().
        bridge(webOf(screen), "postPad", """{"a":1}""")
        idle()
        // The message is quoted again as a JavaScript string argument, so its inner quotes arrive
        // escaped.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith("""("{\"a\":1}")"""))
        bridge(webOf(screen), "swap")
        assertTrue(screen.isFinishing)
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun unsplitWhenTheDisplayGoes() {
        val web = launch()
        val external = addDisplay()
        val screen = openStartedScreen().get()
        // Removing the external display finishes the game window and reloads the game into
        // Cordova, which becomes PadRelay.game again.
        ShadowDisplayManager.removeDisplay(external)
        assertTrue(screen.isFinishing)
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        assertSame(web, PadRelay.game)
    }

    @Test
    fun playHereHoldsOneScreenUntilNoExternalDisplayIsLeft() {
        val web = launch()
        val first = addDisplay()
        val screen = openStartedScreen().get()
        // Play here from Cordova's pad finishes the game window and keeps Cordova as the only
        // screen.
        bridge(web, "swap")
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        assertSame(web, PadRelay.game)
        val second = addDisplay()
        // While the hold lasts, a new display starts nothing, and removing one of two displays
        // keeps the hold. The hold ends only when the last external display is gone, so the next
        // display splits again.
        assertNoSplit()
        ShadowDisplayManager.removeDisplay(first)
        assertNoSplit()
        ShadowDisplayManager.removeDisplay(second)
        addDisplay()
        val again = openStartedScreen().get()
        // Back in the second window plays here too.
        @Suppress("DEPRECATION") again.onBackPressed()
        // Back in the game window counts as play here, so the display added next is held as well.
        assertTrue(again.isFinishing)
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        addDisplay()
        assertNoSplit()
    }

    @Test
    fun secondWindowClosedMakesCordovaFullAndHeld() {
        val web = launch()
        addDisplay()
        // Closing the game window through its lifecycle clears PadRelay.game at once, while the
        // reload into Cordova runs only once the looper idles.
        openStartedScreen().pause().stop().destroy()
        assertNull(PadRelay.game)
        idle()
        assertEquals(GAME_URL, shadowOf(web).lastLoadedUrl)
        assertSame(web, PadRelay.game)
        // A closed window holds Cordova in the same way that play here does.
        addDisplay()
        assertNoSplit()
    }

    @Test
    fun padInputReachesTheGameAndTheShimIsInjectedOnceWhenMissing() {
        val web = launch()
        addDisplay()
        val game = webOf(openStartedScreen().get())
        bridge(web, "postPad", """{"up":1}""")
        idle()
        val call = shadowOf(game).lastEvaluatedJavascript
        // The push calls __cmgVirtualPadPush with the message passed as a quoted string.
        assertTrue(call.contains("__cmgVirtualPadPush") && call.endsWith("""("{\"up\":1}")"""))
        // An answer of "0" reports that the page lacks the shim, so the relay first evaluates the
        // shim and then repeats the same push, each as its own looper task.
        shadowOf(game).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        looper.runOneTask()
        assertEquals(shim(main), shadowOf(game).lastEvaluatedJavascript)
        looper.runOneTask()
        assertEquals(call, shadowOf(game).lastEvaluatedJavascript)
        // The repeat is sent with no callback, so a second miss starts no further retry.
        assertNull(shadowOf(game).lastEvaluatedJavascriptCallback)
    }

    @Test
    fun infoGivesLayoutTitleAndSplitState() {
        val web = launch()
        assertEquals("""{"layout":"classic","title":"Master Arena","split":false}""", bridge(web, "info"))
        addDisplay()
        // Split turns true as soon as an external display is added, while layout and title stay
        // the same.
        assertEquals("""{"layout":"classic","title":"Master Arena","split":true}""", bridge(web, "info"))
    }

    @Test
    fun cordovaPageLoadsInjectTheShimIntoTheGameAndClearThePadsHistory() {
        val web = launch()
        pageLoaded(web, GAME_URL)
        idle()
        assertEquals(shim(main), shadowOf(web).lastEvaluatedJavascript)
        // Loading the game page into Cordova keeps its history.
        assertFalse(shadowOf(web).wasClearHistoryCalled())
        addDisplay()
        pageLoaded(web, PAD_URL)
        // Once the app is split, a pad page load in Cordova clears the history, so the game page
        // it replaced is not left behind it.
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }
}
