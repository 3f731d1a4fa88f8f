/*
 * Checks MainActivity's phone and TV setups and the ways it talks to the page: network state,
 * launch targets, back handling, media keys, fullscreen video, orientation, picture-in-picture,
 * settings, sharing, device info, and stored crashes. Most checks read the last JavaScript the
 * activity evaluated in the WebView, or answer the callback it passed. TV mode is set on
 * UiModeManager before Host.start, so each TV case stops the phone activity first and starts a new
 * one.
 */
package ru.cymeno.metrtv

import android.Manifest
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After fun tearDown() = Host.stop()

    /**
     * Has to run before Host.start, because the activity reads the mode type while it is being
     * created.
     */
    private fun tv() = shadowOf(Host.app().getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    /**
     * Reads the last script passed to evaluateJavascript, which is how every activity-to-page call
     * is observed here.
     */
    private fun js(a: MainActivity) = shadowOf(a.web).lastEvaluatedJavascript
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A reminder at 1000 ms after the epoch is long past, so start-up drops it. A phone gets a
     * white WebView and ads on; TV gets 0xFF0F1115 and ads off.
     */
    @Test fun opensOnPhoneAndTv() {
        val app = Host.app()
        Metr.prefs(app).edit().putString("rem", JSONObject()
            .put("old", JSONObject().put("t", "Было").put("at", 1000L)).toString()).commit()
        val a = Host.start().get(); val b = a.Bridge()
        assertEquals(Color.WHITE, shadowOf(a.web).backgroundColor)
        assertFalse(b.isTv()); assertTrue(b.adsOn())
        assertTrue(listOf("reminders", "news", "episodes").all {
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(it) != null })
        assertEquals("{}", b.reminders())                             // past reminders dropped at start
        Host.stop()
        tv()
        val t = Host.start().get()
        assertEquals(0xFF0F1115.toInt(), shadowOf(t.web).backgroundColor)
        assertTrue(t.Bridge().isTv()); assertFalse(t.Bridge().adsOn())
    }

    /**
     * An unmetered link at 1500 kbps counts as slow and one at 2000 kbps does not, so the
     * threshold lies between them. Each capability change pings the page through __net, which then
     * pulls the details from net().
     */
    @Test fun networkStateReachesThePage() {
        val a = Host.start().get()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).setLinkDownstreamBandwidthKbps(1500)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        Host.idle()
        assertEquals("window.__net&&__net()", js(a))
        val net = JSONObject(a.Bridge().net())
        assertFalse(net.getBoolean("metered")); assertTrue(net.getBoolean("slow"))
        assertEquals(1500, net.getInt("kbps")); assertFalse(net.getBoolean("saveData"))
        shadowOf(caps).setLinkDownstreamBandwidthKbps(2000)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        assertFalse(JSONObject(a.Bridge().net()).getBoolean("slow"))
    }

    /**
     * On a cold start the "open" target is never pushed with go(); the page pulls it once through
     * launch(), which then returns "{}". Later intents are pushed after a delay. The news URL is
     * JSON-escaped, so slashes become \/ and quotes \". "live" calls __widgetLive and pauses the
     * playing radio.
     */
    @Test fun targetsReachThePage() {
        val c = Host.start(Intent().putExtra("open", "prog"))
        val a = c.get()
        later(1000)
        assertFalse(js(a)?.contains("go(") == true)                   // cold start: only through launch()
        assertEquals("prog", JSONObject(a.Bridge().launch()).getString("open"))
        assertEquals("{}", a.Bridge().launch())
        c.newIntent(Intent().putExtra("open", "prog")); later(600)
        assertEquals("window.go&&go(\"prog\")", js(a))
        c.newIntent(Intent().putExtra("open", "news").putExtra("url", "https://n/1?a=\"b\"")); later(600)
        assertEquals("window.__openNewsUrl&&__openNewsUrl(\"https:\\/\\/n\\/1?a=\\\"b\\\"\")", js(a))
        val player = Host.player()
        player.setMediaItem(MediaItem.fromUri(RadioService.DEF_URL)); player.play(); Host.idle()
        assertTrue(RadioService.playingNow)
        c.newIntent(Intent().putExtra("open", "live")); later(400)
        assertEquals("window.__widgetLive&&__widgetLive()", js(a))
        assertFalse(player.playWhenReady)                             // live pauses the radio
    }

    /**
     * Back first closes the fullscreen view through its callback and detaches it. Then back asks
     * the page through appBack: "true" keeps the activity, any other answer finishes it, and each
     * further press asks again with a fresh callback.
     */
    @Test fun backClosesFullscreenThenAsksThePage() {
        val a = Host.start().get()
        var hidden = 0
        val fs = View(a)
        a.web.webChromeClient!!.onShowCustomView(fs, WebChromeClient.CustomViewCallback { hidden++ })
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, hidden); assertNull(fs.parent)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.appBack?appBack():false", js(a))
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(a.isFinishing)                                    // the page closed something itself
        a.onBackPressedDispatcher.onBackPressed()
        val asked = shadowOf(a.web).lastEvaluatedJavascriptCallback
        asked.onReceiveValue("null")
        assertTrue(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()                     // the next press reaches the page again
        assertTrue(shadowOf(a.web).lastEvaluatedJavascriptCallback !== asked)
    }

    /**
     * Every media key is consumed, and PAUSE maps to the same "playpause" command as PLAY_PAUSE.
     */
    @Test fun mediaKeysGoToThePage() {
        val a = Host.start().get()
        mapOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "playpause", KeyEvent.KEYCODE_MEDIA_PAUSE to "playpause",
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "ff", KeyEvent.KEYCODE_MEDIA_REWIND to "rw",
            KeyEvent.KEYCODE_MEDIA_STOP to "stop").forEach { (key, cmd) ->
            assertTrue(a.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertEquals("window.__media&&__media('$cmd')", js(a))
        }
    }

    /**
     * The fullscreen view goes in at index 1 above the WebView and forces landscape. A second show
     * while one is open is refused at once through its callback. Hiding restores portrait, and
     * onFull toggles the same two orientations.
     */
    @Test fun videoFullscreenOrientationAndPip() {
        val c = Host.start(); val a = c.get(); val b = a.Bridge()
        val fs = View(a)
        a.web.webChromeClient!!.onShowCustomView(fs, WebChromeClient.CustomViewCallback { })
        assertTrue(fs.parent is FrameLayout && (fs.parent as FrameLayout).indexOfChild(fs) == 1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        var refused = false
        a.web.webChromeClient!!.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { refused = true })
        assertTrue(refused)
        a.web.webChromeClient!!.onHideCustomView()
        assertNull(fs.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        b.onFull(true); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        b.onFull(false); assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)

        // PiP wanted: the WebView keeps running when the activity pauses
        c.pause(); assertFalse(shadowOf(a.web).wasOnPauseCalled())    // efir tab
        // On the efir tab a pause keeps the WebView running, but on "news" it is paused. Entering
        // PiP tells the page and hides the child at index 1.
        c.resume(); b.onTab("news"); c.pause()
        assertTrue(shadowOf(a.web).wasOnPauseCalled())
        a.onPictureInPictureModeChanged(true, a.resources.configuration)
        assertEquals("window.__pip&&__pip(true)", js(a))
        assertEquals(View.GONE, (a.web.parent as FrameLayout).getChildAt(1).visibility)
    }

    /**
     * An open video on a list tab keeps the WebView running for PiP. On TV the WebView pauses even
     * on efir, and openExternal starts nothing.
     */
    @Test fun pipForAnOpenVideoButNeverOnTv() {
        val c = Host.start(); val b = c.get().Bridge()
        b.onTab("news"); b.onVideo(true); c.pause()
        assertFalse(shadowOf(c.get().web).wasOnPauseCalled())         // an open video wants PiP
        Host.stop(); tv()
        val t = Host.start(); t.pause()
        assertTrue(shadowOf(t.get().web).wasOnPauseCalled())          // efir on TV: never
        shadowOf(t.get().application).clearNextStartedActivities()
        t.get().Bridge().openExternal("https://example.org/a")
        assertNull(shadowOf(t.get()).nextStartedActivity)             // no external links on TV
    }

    /**
     * setPref stores n_news but does not store ads_off. prefs() reports n_ep as true by default
     * and includes "exact" and "notif". A malformed first colour in setTheme falls back to
     * 0xFF0F1115. openExternal rejects a javascript: URL. share wraps the title, a newline and the
     * URL in a chooser. deviceInfo capitalises the maker and does not repeat it when the model
     * already starts with it in any letter case.
     */
    @Test fun settingsAndHelpers() {
        val a = Host.start().get(); val b = a.Bridge()
        b.setPref("n_news", false); b.setPref("ads_off", true)
        assertFalse(Metr.prefs(a).getBoolean("n_news", true)); assertFalse(Metr.prefs(a).contains("ads_off"))
        val p = JSONObject(b.prefs())
        assertFalse(p.getBoolean("n_news")); assertTrue(p.getBoolean("n_ep")); assertTrue(p.has("exact") && p.has("notif"))
        b.setTheme("#102030", "bad", true)
        assertEquals(0xFF102030.toInt(), (a.window.decorView.background as ColorDrawable).color)
        b.setTheme("bad", "bad", false)
        assertEquals(0xFF0F1115.toInt(), (a.window.decorView.background as ColorDrawable).color)

        val app = shadowOf(a.application)
        app.clearNextStartedActivities()
        b.openExternal("javascript:alert(1)"); assertNull(shadowOf(a).nextStartedActivity)
        b.openExternal("https://example.org/a"); assertEquals("https://example.org/a", shadowOf(a).nextStartedActivity.dataString)
        b.share("Заголовок", "https://n/1")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Заголовок\nhttps://n/1", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        b.requestNotifications()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertEquals("1.2.0 (27)", b.appVersion())
        assertEquals("1.2.0", JSONObject(b.info()).getString("version"))
        ShadowBuild.setManufacturer("samsung"); ShadowBuild.setModel("SM-A515F")
        assertEquals("Samsung SM-A515F", JSONObject(b.deviceInfo()).getString("model"))
        ShadowBuild.setManufacturer("Google"); ShadowBuild.setModel("google Pixel 7")
        val info = JSONObject(b.deviceInfo())
        assertEquals("Google Pixel 7", info.getString("model"))
        assertTrue(info.getString("net") in setOf("wifi", "cellular", "ethernet", "offline", "other"))
    }

    /**
     * The handler the activity installs passes all six crashes on to the previous default handler
     * but stores only five, starting with "boom 0", in the form "SimpleName: message".
     * pendingCrash hands them out once, and after that it returns "".
     */
    @Test fun crashesAreStoredAndHandedOutOnce() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        try {
            val b = Host.start().get().Bridge()
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            repeat(6) { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom $it")) }
            assertEquals(6, passedOn.size)
            val stored = JSONArray(b.pendingCrash())
            assertEquals(5, stored.length())
            assertEquals("IllegalStateException: boom 0", stored.getJSONObject(0).getString("msg"))
            assertEquals("", b.pendingCrash())
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    }
}
