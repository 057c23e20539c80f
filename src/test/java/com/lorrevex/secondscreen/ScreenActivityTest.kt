/*
 * Drives ScreenActivity directly through openScreen, without MainActivity or the plugin. The tests
 * cover its request interception, which serves the bundled www assets for the localhost origin,
 * and its finishing at once when no URL is given. They also check that the shim is injected only
 * into the game role and that the pad bridge answers info with no plugin instance.
 */
package com.lorrevex.secondscreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreenActivityTest : AppTest() {
    @Test
    fun servesWwwFromTheBundledAssets() {
        val screen = openScreen(GAME_URL)
        val web = webOf(screen)
        fun get(url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))
        // The root path and a folder path both resolve to that folder's index.html, and each mime
        // type follows the file extension.
        val index = get("https://localhost/")!!
        assertEquals("text/html", index.mimeType)
        assertEquals(asset(screen, "index.html"), index.data.bufferedReader().readText())
        assertEquals(asset(screen, "virtual-pad/index.html"), get("https://localhost/virtual-pad/")!!.data.bufferedReader().readText())
        assertEquals("application/json", get("https://localhost/second-screen.json")!!.mimeType)
        assertEquals("text/javascript", get("https://localhost/virtual-pad/pad-shim.js")!!.mimeType)
        // A path with no asset yields null, which leaves the WebView to load it the usual way.
        assertNull(get("https://localhost/missing.css"))
        // An https page's loader leaves plain http alone.
        assertNull(get("http://localhost/index.html"))
    }

    @Test
    fun finishesAtOnceWithoutAUrl() {
        assertTrue(openScreen(null).isFinishing)
        assertNull(PadRelay.game)
    }

    @Test
    fun onlyTheGamePageGetsTheShimAfterEachLoad() {
        val screen = openScreen(GAME_URL)
        val game = webOf(screen)
        pageLoaded(game, GAME_URL)
        idle()
        assertEquals(shim(screen), shadowOf(game).lastEvaluatedJavascript)
        // The pad window's load gets no injected script, and opening it does not take
        // PadRelay.game away from the game window.
        val pad = webOf(openScreen(PAD_URL, ScreenActivity.ROLE_PAD))
        pageLoaded(pad, PAD_URL)
        idle()
        assertNull(shadowOf(pad).lastEvaluatedJavascript)
        assertEquals(game, PadRelay.game)
    }

    @Test
    fun padBridgeInfoIsEmptyWithoutThePlugin() {
        // With SecondScreenPlugin.instance cleared by reset, info falls back to an empty JSON
        // object.
        assertEquals("{}", bridge(webOf(openScreen(PAD_URL, ScreenActivity.ROLE_PAD)), "info"))
    }
}
