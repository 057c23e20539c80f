/*
 * Checks how PadRelay pushes pad messages into the game window's WebView. The tests cover the size
 * cap, the absence of a repeat once the page's script answers, and the case where nothing is
 * pushed because no game page is open.
 */
package com.lorrevex.secondscreen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PadRelayTest : AppTest() {
    @Test
    fun messagesOver512CharactersAreDropped() {
        val screen = openScreen(GAME_URL)
        val game = shadowOf(webOf(screen))
        // 513 characters is one over the cap, so nothing is posted and the main looper stays idle,
        // while 512 still goes through.
        PadRelay.push(screen, "x".repeat(513))
        assertTrue(looper.isIdle)
        PadRelay.push(screen, "x".repeat(512))
        idle()
        assertTrue(game.lastEvaluatedJavascript.contains("x".repeat(512)))
    }

    @Test
    fun noRetryWhenTheShimAnswers() {
        val screen = openScreen(GAME_URL)
        val game = shadowOf(webOf(screen))
        PadRelay.push(screen, "{}")
        idle()
        val call = game.lastEvaluatedJavascript
        // An answer of "1" from the evaluate callback means the page has the shim, so no further
        // script is queued.
        game.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertTrue(looper.isIdle)
        assertEquals(call, game.lastEvaluatedJavascript)
    }

    @Test
    fun noPushWithoutAGame() {
        val pad = openScreen(PAD_URL, ScreenActivity.ROLE_PAD)
        bridge(webOf(pad), "postPad", "{}")
        assertTrue(looper.isIdle)
        assertNull(PadRelay.game)
    }
}
