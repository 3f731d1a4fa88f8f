/*
 * Drives MainActivity through Host under Robolectric and checks its ad rules by reading private
 * fields of Ads by reflection. The rules covered are when an interstitial ("inter") or app-open
 * ("open") ad is loaded or consumed, how failed loads are retried, where inline banners sit in the
 * ClipFrame layer over the WebView, how ClipFrame routes touches, and how the Bridge turns ads off
 * and on. Time moves only through the main looper's idleFor, so rules measured in minutes are
 * checked without real waiting. Each test starts its own activity, and tearDown destroys the
 * RadioService that Host created.
 */
package ru.cymeno.metrtv

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Host.stop destroys the bound RadioService so its media session does not carry over into the
     * next test.
     */
    @After fun tearDown() = Host.stop()

    /**
     * Advances the paused main looper's clock by the given seconds and runs every delayed post
     * that falls due in that span; the Ads timing rules are exercised only this way.
     */
    private fun later(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    /**
     * The field is read by name, so renaming it in MainActivity breaks these tests at run time
     * rather than at compile time.
     */
    private val MainActivity.ads: Ads get() = getField(this, "ads")
    /**
     * Treats "loaded" as the named field being non-null; a shown ad clears the field, so a false
     * result right after a trigger means the ad was shown.
     */
    private fun Ads.loaded(full: String = "inter") = getField<Any?>(this, full) != null
    /**
     * Relies on the banner layer being the WebView parent's second child, at index 1.
     */
    private fun MainActivity.layer() = (web.parent as FrameLayout).getChildAt(1) as ClipFrame
    /**
     * One video open and close cycle, as the page reports it; the idle lets the work that the
     * close posts run before any assertion.
     */
    private fun MainActivity.Bridge.videoClosed() { onVideo(true); onVideo(false); Host.idle() }

    /**
     * The refusal checks are ordered so that each one isolates a single rule: the start-up minute,
     * the empty slot, the ad still on screen, the minimum gap, fullscreen, and the efir tab; the
     * final close on a list tab shows the ad again.
     */
    @Test fun interstitialAfterAVideoOnAListTab() {
        val a = Host.start().get(); val b = a.Bridge()
        assertTrue(a.ads.loaded())                                    // SDK up, one loaded
        b.onTab("news"); b.videoClosed()
        assertTrue(a.ads.loaded())                                    // not in the first minute
        later(61); b.videoClosed()
        assertFalse(a.ads.loaded())                                   // shown
        b.videoClosed()
        assertTrue(a.ads.loaded())                                    // none loaded: loads one instead
        b.videoClosed()
        assertTrue(a.ads.loaded())                                    // not while one is showing
        later(5); b.videoClosed()
        assertTrue(a.ads.loaded())                                    // dismissed, but within the gap
        // Waits the full configured minimum gap, so the next refusal can come only from the
        // fullscreen custom view.
        later(a.resources.getInteger(R.integer.ad_interstitial_min_gap_sec).toLong())
        a.web.webChromeClient!!.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { })
        b.videoClosed()
        assertTrue(a.ads.loaded())                                    // not in fullscreen
        a.web.webChromeClient!!.onHideCustomView()
        b.onTab("efir"); b.videoClosed()
        assertTrue(a.ads.loaded())                                    // not on the efir tab
        b.onTab("shows"); b.videoClosed()
        assertFalse(a.ads.loaded())
    }

    /**
     * An empty unit id makes every load fail, and nulling "inter" lets loadInter start. The delays
     * 20+40+60+80+100 add up to 300 s, and the extra 1000 s proves nothing follows: one first
     * attempt plus five retries give exactly six WARN lines tagged "inter:".
     */
    @Test fun failedLoadsRetryFiveTimes() {
        val a = Host.start().get()
        setField(a.ads, "interId", ""); setField(a.ads, "inter", null)
        a.ads.loadInter(); Host.idle()
        later(20 + 40 + 60 + 80 + 100 + 1000)
        assertEquals(6, ShadowLog.getLogsForTag("MetrAds").count { it.type == Log.WARN && it.msg.startsWith("inter:") })
    }

    /**
     * Absences of 239 s and 241 s bracket the four-minute threshold. The first long return only
     * loads an open ad, the second shows it, and showing it also stamps lastFull with a positive
     * time.
     */
    @Test fun appOpenWhenBackOnEfirAfterFourMinutes() {
        val c = Host.start(); val a = c.get()
        c.pause(); later(239); c.resume(); Host.idle()
        assertFalse(a.ads.loaded("open"))                             // away too short
        c.pause(); later(241); c.resume(); Host.idle()
        assertTrue(a.ads.loaded("open"))                              // first return loads
        c.pause(); later(241); c.resume(); Host.idle()
        assertFalse(a.ads.loaded("open"))                             // a later one shows it
        assertTrue(getField<Long>(a.ads, "lastFull") > 0)
    }

    /**
     * At xhdpi one page pixel is two view pixels, so x 10 becomes 20, y 300 becomes 600, top 50
     * becomes cTop 100 and bot 500 becomes cBot 1000.
     */
    @Config(qualifiers = "xhdpi")
    @Test fun inlineBannersFollowTheSlots() {
        val a = Host.start().get(); val b = a.Bridge(); val layer = a.layer()
        b.adSlots("""{"top":50,"bot":500,"s":[{"id":"a","x":10,"y":300,"w":320},{"id":"b","x":0,"y":900,"w":300}]}""")
        Host.idle()
        assertEquals(2, layer.childCount)
        val v = layer.getChildAt(0)
        assertEquals(View.VISIBLE, v.visibility)
        assertEquals(20f, v.translationX); assertEquals(600f, v.translationY)
        assertEquals(100, layer.cTop); assertEquals(1000, layer.cBot)
        // A 200 px WebView scroll moves the banner up by the same amount, 600 − 200 = 400, so the
        // position tracks the web scroll and not only the slot's page coordinates.
        a.web.scrollTo(0, 200)
        assertEquals(400f, v.translationY)
        b.adSlots("""{"top":0,"bot":500,"s":[{"id":"b","x":0,"y":900,"w":300}]}""")
        assertEquals(1, layer.childCount)                             // gone ids removed
        b.adSlots("""{"top":0,"bot":500,"s":[]}""")
        assertEquals(0, layer.childCount)
        // Thirteen distinct ids, of which the layer keeps only twelve banners.
        val many = JSONArray((1..13).map { JSONObject().put("id", "s$it").put("x", 0).put("y", 0).put("w", 300) })
        b.adSlots(JSONObject().put("top", 0).put("bot", 500).put("s", many).toString())
        assertEquals(12, layer.childCount)                            // at most 12
    }

    /**
     * Builds an InlineAds with an empty unit id so that its load fails. Its own ClipFrame goes
     * into the WebView's parent as child index 2, after the WebView and the activity's layer. The
     * failure callback receives the slot id, and the banner view is set to GONE.
     */
    @Test fun failedInlineBannerIsHiddenAndReported() {
        val a = Host.start().get(); val failed = mutableListOf<String>()
        val inl = InlineAds(a, a.web, ClipFrame(a).also { (a.web.parent as FrameLayout).addView(it) }, "") { failed.add(it) }
        inl.update("""{"top":0,"bot":500,"s":[{"id":"x","x":0,"y":0,"w":300}]}"""); Host.idle()
        assertEquals(listOf("x"), failed)
        assertEquals(View.GONE, ((a.web.parent as FrameLayout).getChildAt(2) as ClipFrame).getChildAt(0).visibility)
    }

    /**
     * clip(100, 300) limits touches to y from 100 to 300, and a DOWN outside that band returns
     * false so it falls through. Inside the band a 2 px move stays with the banner. A 70 px move
     * exceeds the touch slop, so the frame replays DOWN and MOVE to scrollTarget and sends CANCEL
     * to the child, and later events such as UP go to the target.
     */
    @Test fun clipFrameRefusesOutsideAndHandsVerticalDragsToTheWebView() {
        val a = Host.start().get()
        val got = mutableListOf<Int>()
        // add() returns true, so the target reports every event as handled while it records the
        // action.
        val target = object : View(a) { override fun dispatchTouchEvent(e: MotionEvent) = got.add(e.actionMasked) }
        val frame = ClipFrame(a).apply { scrollTarget = target; clip(100, 300) }
        val childGot = mutableListOf<Int>()
        frame.addView(object : View(a) {
            override fun onTouchEvent(e: MotionEvent) = childGot.add(e.actionMasked)
        }, FrameLayout.LayoutParams(-1, -1))
        val exactly = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY)
        // Measuring and laying out gives the frame and its match-parent child a 500×500 area,
        // which the hit tests need.
        frame.measure(exactly, exactly); frame.layout(0, 0, 500, 500)
        fun ev(action: Int, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50f, y, 0)
        assertFalse(frame.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 50f)))    // outside top..bot
        assertTrue(frame.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 150f)))
        frame.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 152f))                 // within the slop: the banner's
        assertTrue(got.isEmpty())
        frame.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 220f))
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), got)
        assertEquals(MotionEvent.ACTION_CANCEL, childGot.last())
        frame.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 230f))
        assertEquals(MotionEvent.ACTION_UP, got.last())
    }

    /**
     * toggleAds returns true when it turns ads off and false when it turns them back on. While ads
     * are off, the page is told through __adsChanged, banners are removed, "inter" is dropped, and
     * adSlots adds nothing. Turning ads back on reloads "inter" after an idle and lets slots
     * create banners again.
     */
    @Test fun toggleAdsOffAndOn() {
        val a = Host.start().get(); val b = a.Bridge()
        b.adSlots("""{"top":0,"bot":500,"s":[{"id":"a","x":0,"y":0,"w":300}]}""")
        assertTrue(b.toggleAds())
        assertEquals("window.__adsChanged&&__adsChanged()", shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(0, a.layer().childCount)
        assertFalse(b.adsOn()); assertNull(getField(a.ads, "inter"))
        b.adSlots("""{"top":0,"bot":500,"s":[{"id":"a","x":0,"y":0,"w":300}]}""")
        assertEquals(0, a.layer().childCount)
        assertFalse(b.toggleAds()); Host.idle()
        assertTrue(b.adsOn()); assertNotNull(getField(a.ads, "inter"))
        b.adSlots("""{"top":0,"bot":500,"s":[{"id":"a","x":0,"y":0,"w":300}]}""")
        assertEquals(1, a.layer().childCount)
    }
}
