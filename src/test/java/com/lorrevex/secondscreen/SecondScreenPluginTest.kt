package com.lorrevex.secondscreen

import android.webkit.WebView
import com.lorrevex.masterarenamod.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecondScreenPluginTest {
    @After
    fun reset() {
        SecondScreenPlugin.instance = null
        PadRelay.game = null
        ScreenActivity.current = null
    }

    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val plugin = SecondScreenPlugin.instance!!
        assertSame(plugin, plugin.webView.pluginManager.getPlugin("SecondScreen"))
        val web = plugin.webView.view as WebView
        assertEquals("https://localhost/index.html", shadowOf(web).lastLoadedUrl)
        assertNotNull(shadowOf(web).getJavascriptInterface("ShmupxSecondScreen"))
        assertSame(web, PadRelay.game)
    }
}
