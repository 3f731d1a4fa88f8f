/*
 * Checks that a started MainActivity loads its bundled page through the WebViewAssetLoader host,
 * exposes its Bridge as "MetrApp", and has ads enabled and the expected app name.
 */
package ru.cymeno.metrtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun tearDown() = Host.stop()

    @Test fun mainActivityLoadsThePageWithItsBridge() {
        val a = Host.start().get()
        val w = shadowOf(a.web)
        // appassets.androidplatform.net is WebViewAssetLoader's default domain, so the page is
        // served from the APK's assets/www folder.
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", w.lastLoadedUrl)
        assertTrue(w.getJavascriptInterface("MetrApp") is MainActivity.Bridge)
        assertTrue(a.resources.getBoolean(R.bool.ads_enabled))
        assertEquals("МЭТР ТВ", a.getString(R.string.app_name))
        println("MainActivity started: ${w.lastLoadedUrl}")
    }
}
