/*
 * Hosts a single-page web app loaded from bundled assets in a WebView and connects it to native
 * features: radio playback through a media controller, picture-in-picture, fullscreen video, ads,
 * reminders, widgets and network status. The page calls native code through the Bridge object
 * registered as "MetrApp". Native code calls back into the page through js(), which evaluates
 * guarded calls such as window.__net&&__net(), so a missing page function is a no-op. State shared
 * between the two sides (tab, videoOpen, webFull, fsView) drives orientation, keep-screen-on and
 * picture-in-picture decisions. Launch extras are read once in onCreate and handed to the page on
 * request.
 */
package ru.cymeno.metrtv

import android.Manifest
import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.webkit.WebViewAssetLoader

import com.google.common.util.concurrent.ListenableFuture

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    lateinit var web: WebView
    private lateinit var adBox: FrameLayout
    private lateinit var inlLayer: ClipFrame
    private lateinit var ads: Ads
    private lateinit var root: FrameLayout
    /**
     * Stays null on TV, when ads are disabled, and after ads are toggled off; every use goes
     * through ?.
     */
    private var inl: InlineAds? = null
    /**
     * Non-null only while WebView fullscreen video is shown; onShowCustomView uses it to reject a
     * second custom view.
     */
    private var fsView: View? = null
    private var fsCb: WebChromeClient.CustomViewCallback? = null
    /**
     * Fullscreen state reported by the page through onFull, separate from the WebView custom-view
     * fullscreen.
     */
    private var webFull = false
    /**
     * Id of the page's current tab as reported by onTab. The default "efir" makes
     * picture-in-picture wanted before the page reports anything.
     */
    private var tab = "efir"
    private var videoOpen = false
    /**
     * Pending controller connection, reused by withCtrl so concurrent callers share one connection
     * attempt.
     */
    private var ctrlF: ListenableFuture<MediaController>? = null
    private var ctrl: MediaController? = null
    /**
     * Treated as TV when the UI mode is television or the leanback feature exists. It is computed
     * once on first use and never re-evaluated.
     */
    private val isTvLazy by lazy {
        getSystemService(UiModeManager::class.java).currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback")
    }

    fun isTv(): Boolean = isTvLazy

    /**
     * Volatile because the connectivity callback writes it while the JavaScript bridge thread
     * reads it through net().
     */
    @Volatile private var netJson: String = "{}"
    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) = updateNet(c)
        override fun onLost(n: Network) = updateNet(null)
    }

    /**
     * Builds the network summary the page reads through net(). Metered comes from the
     * capabilities, or from the active network when they are null (on loss). kbps falls back to 0,
     * and slow is true only for 1..1999, so unknown bandwidth is not slow. For example, 1500 kbps
     * gives slow=true and 0 gives slow=false. The page is notified only when the JSON text
     * changes.
     */
    private fun updateNet(c: NetworkCapabilities?) {
        val cm = getSystemService(ConnectivityManager::class.java)
        val metered = c?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
            ?: cm.isActiveNetworkMetered
        val kbps = c?.linkDownstreamBandwidthKbps ?: 0
        val datasaver = cm.restrictBackgroundStatus ==
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        val json = JSONObject().put("metered", metered).put("slow", kbps in 1..1999)
            .put("kbps", kbps).put("saveData", datasaver).toString()
        if (json != netJson) { netJson = json; js("window.__net&&__net()") }
    }

    private fun notifOk(): Boolean =
        if (Build.VERSION.SDK_INT < 33) true
        else checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    /**
     * Served by WebViewAssetLoader under its default host. The /assets/ path handler maps this to
     * assets/www/index.html.
     */
    private val home = "https://appassets.androidplatform.net/assets/www/index.html"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any fullscreen state exists, so a phone starts locked to portrait.
        orient()
        MetrStats.installCrashHandler(this)
        // Draws edge to edge. The insets listener below pads only the page column, so a fullscreen
        // view added to root still covers system bar areas.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root = FrameLayout(this)
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        web = WebView(this)
        adBox = FrameLayout(this).apply { visibility = FrameLayout.GONE; setBackgroundColor(0xFF0F1115.toInt()) }
        inlLayer = ClipFrame(this)
        // The WebView and the inline ad layer share one frame, so the layer can overlay page
        // content. The weight of 1 gives that frame all height not taken by the ad box below it.
        page.addView(FrameLayout(this).apply {
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(inlLayer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        page.addView(adBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(page)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(page) { v, i ->
            val b = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            WindowInsetsCompat.CONSUMED
        }

        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString = "$userAgentString MetrTVApp/1.2.0"
        }
        web.setBackgroundColor(if (isTv()) 0xFF0F1115.toInt() else Color.WHITE)
        web.addJavascriptInterface(Bridge(), "MetrApp")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only top-level navigations off the asset host are stopped. On TV they are logged
                // and dropped; on phones they go to an external viewer. Sub-frame loads and in-app
                // navigations proceed.
                if (request.isForMainFrame && request.url.host != "appassets.androidplatform.net") {
                    if (isTv()) Log.i("MetrTV", "blocked external ${request.url}")
                    else runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
                return false
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Replaces the default poster with a 1×1 bitmap that is transparent because it is
            // freshly created.
            override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.i("MetrJS", m.message())
                return true
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second custom view while one is shown is dismissed at once, so fsView always
                // tracks one view.
                if (fsView != null) { callback.onCustomViewHidden(); return }
                fsView = view; fsCb = callback
                // fsView is set first so that keepOn and orient already see fullscreen as active.
                keepOn(true); orient()
                root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                view.setBackgroundColor(Color.BLACK)
                val ctl = WindowInsetsControllerCompat(window, root)
                ctl.hide(WindowInsetsCompat.Type.systemBars())
                ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                // Set after orient(), which leaves TV orientation untouched, so landscape is
                // forced here on TV too.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            override fun onHideCustomView() = exitFullscreen()
        }

        val launch = JSONObject()
        // The extras are removed just below, so the later handleOpen(intent) returns early on a
        // cold start. On a cold start the page receives this data only by calling launch().
        intent?.getStringExtra("open")?.let { launch.put("open", it) }
        intent?.getStringExtra("url")?.let { launch.put("url", it) }
        // Tells the page radio is already playing, except when opening "live". That path pauses
        // radio on the next line instead.
        if (RadioService.playingNow && intent?.getStringExtra("open") != "live") launch.put("radio", true)
        if (intent?.getStringExtra("open") == "live" && RadioService.playingNow) withCtrl { it.pause() }
        launchJson = launch.toString()
        intent?.removeExtra("open")
        intent?.removeExtra("url")

        // Restores WebView history after recreation instead of reloading the home page.
        if (savedInstanceState == null) web.loadUrl(home) else web.restoreState(savedInstanceState)
        ads = Ads(this, adBox)
        if (!isTv()) ads.init()
        if (!isTv() && adsOn()) inl = InlineAds(this, web, inlLayer, ads.bannerUnit) { id ->
            web.post { web.evaluateJavascript("window.__adFail&&__adFail('$id')", null) }
        }
        // Seeds netJson with the current network before registering for changes. Failures are
        // swallowed, which leaves netJson as "{}".
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.getNetworkCapabilities(cm.activeNetwork)?.let { updateNet(it) }
            cm.registerDefaultNetworkCallback(netCb)
        }
        // Called after the WebView and ads are set up, and before the back handler and permission
        // request are installed.
        Metr.channels(this); Metr.syncWork(this); Metr.rescheduleAll(this)
        handleOpen(intent)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Tells WebView the custom view is hidden, then tears down the native fullscreen
                // state.
                if (fsView != null) { fsCb?.onCustomViewHidden(); exitFullscreen(); return }
                web.evaluateJavascript("window.appBack?appBack():false") { v ->
                    if (v != "true") {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
        if (!isTv() && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Media keys are forwarded to the page as playpause, ff, rw or stop and consumed. Other keys
     * fall through to default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> { js("window.__media&&__media('playpause')"); return true }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { js("window.__media&&__media('ff')"); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { js("window.__media&&__media('rw')"); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { js("window.__media&&__media('stop')"); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); handleOpen(intent)
    }

    /**
     * Handles intents that arrive after creation. Extras are removed so a repeated delivery of the
     * same intent does nothing. "live" pauses radio and opens the live view after 400 ms. Any
     * other target opens url as a news article if non-blank, else navigates to the target, after
     * 600 ms. JSONObject.quote makes both values valid JS string literals.
     */
    private fun handleOpen(i: Intent?) {
        val target = i?.getStringExtra("open") ?: return
        i.removeExtra("open")
        val url = i.getStringExtra("url")
        i.removeExtra("url")
        if (target == "live") {
            if (RadioService.playingNow) withCtrl { it.pause() }
            web.postDelayed({ js("window.__widgetLive&&__widgetLive()") }, 400)
        } else {
            web.postDelayed({
                if (!url.isNullOrBlank())
                    js("window.__openNewsUrl&&__openNewsUrl(${JSONObject.quote(url)})")
                else js("window.go&&go(${JSONObject.quote(target)})")
            }, 600)
        }
    }

    /**
     * Picture-in-picture is wanted only on phones, and only on the "efir" tab or while a video is
     * open.
     */
    private fun pipWanted() = !isTv() && (tab == "efir" || videoOpen)
    private fun pipParams(): PictureInPictureParams {
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        // On API 31+ the params carry auto-enter, so updatePip must be re-run whenever tab or
        // videoOpen change.
        if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(pipWanted()).setSeamlessResizeEnabled(true)
        return b.build()
    }
    private fun updatePip() = runCatching { setPictureInPictureParams(pipParams()) }
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Android 12+ войдёт сам через auto-enter; ручной вызов для более старых версий
        if (Build.VERSION.SDK_INT < 31 && pipWanted() &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            runCatching { enterPictureInPictureMode(pipParams()) }
    }
    override fun onPictureInPictureModeChanged(inPip: Boolean, cfg: Configuration) {
        super.onPictureInPictureModeChanged(inPip, cfg)
        // In PiP the banner and inline ad layer are hidden. On return, updateBanner runs, which
        // also hides the banner, and the layer is shown again.
        if (inPip) ads.hideBanner() else updateBanner()
        inlLayer.visibility = if (inPip) View.GONE else View.VISIBLE
        js("window.__pip&&__pip($inPip)")
    }

    /**
     * One-shot payload: launch() returns it and resets it to "{}", so a second call gets an empty
     * object.
     */
    @Volatile private var launchJson: String = "{}"
    /**
     * Elapsed-realtime timestamp of the last onPause, or 0 when in the foreground; onResume uses
     * it.
     */
    private var bgSince = 0L

    /**
     * Exposed to page JavaScript. Methods are called off the UI thread, so anything touching
     * views, the controller or the window is wrapped in runOnUiThread. Methods returning values
     * compute them directly on the calling thread.
     */
    inner class Bridge {
        @JavascriptInterface fun radioPlay(url: String, station: String) {
            runOnUiThread {
                // Saves the URL and a station name derived from the URL, then plays through the
                // controller. The media id is the URL itself.
                Metr.prefs(this@MainActivity).edit().putString("r_url", url)
                    .putString("r_station", RadioService.stationName(url)).apply()
                withCtrl { c ->
                    val md = MediaMetadata.Builder().setTitle(station).setArtist("МЭТР").setStation(station).build()
                    c.setMediaItem(MediaItem.Builder().setUri(url).setMediaId(url).setMediaMetadata(md).build())
                    c.prepare(); c.play()
                }
            }
        }
        @JavascriptInterface fun radioPause() { runOnUiThread { ctrl?.pause() } }
        @JavascriptInterface fun radioMeta(title: String, artist: String, art: String) {
            runOnUiThread {
                val c = ctrl ?: return@runOnUiThread
                val cur = c.currentMediaItem ?: return@runOnUiThread
                val md = cur.mediaMetadata
                // Skips the update when title, artist and artwork are unchanged, which avoids
                // re-sending the item and refreshing widgets on repeated reports.
                if (md.title?.toString() == title && md.artist?.toString() == artist &&
                    (md.artworkUri?.toString() ?: "") == art) return@runOnUiThread
                val nmd = md.buildUpon().setTitle(title).setArtist(artist)
                    .setArtworkUri(if (art.startsWith("http")) Uri.parse(art) else null).build()
                c.replaceMediaItem(c.currentMediaItemIndex, cur.buildUpon().setMediaMetadata(nmd).build())
                Metr.prefs(this@MainActivity).edit()
                    .putString("r_np", if (artist.isNotBlank() && artist != title) "$artist — $title" else title)
                    .apply()
                Metr.updateWidgets(this@MainActivity)
            }
        }
        @JavascriptInterface fun onTab(id: String) { runOnUiThread {
            tab = id; updateBanner(); updatePip()
        } }
        @JavascriptInterface fun onFull(on: Boolean) { runOnUiThread { webFull = on; orient() } }
        @JavascriptInterface fun onVideo(open: Boolean) { runOnUiThread {
            // keepOn runs after videoOpen changes, so the screen-on flag reflects the new state.
            // Opening a video pauses radio.
            val was = videoOpen; videoOpen = open; keepOn(true)
            if (open) ctrl?.pause()
            updateBanner(); updatePip()
            // An interstitial may show only when a video has just closed on a phone, outside
            // fullscreen, on one of listTabs.
            if (was && !open && !isTv() && fsView == null && tab in listTabs)
                ads.maybeInterstitial()
        } }
        @JavascriptInterface fun setTheme(bg: String, nav: String, light: Boolean) { runOnUiThread {
            // Invalid colors fall back: bg to the dark default, nav to the parsed bg.
            fun c(s: String, d: Int) = try { Color.parseColor(s) } catch (e: Throwable) { d }
            val b = c(bg, 0xFF0F1115.toInt()); val n = c(nav, b)
            root.setBackgroundColor(b)
            window.decorView.setBackgroundColor(b)
            web.setBackgroundColor(b)
            adBox.setBackgroundColor(n)
            // Bar colors are set directly only below API 35. From 35 on, the root and decor
            // backgrounds shown behind the edge-to-edge bars carry the color.
            if (Build.VERSION.SDK_INT < 35) { window.statusBarColor = b; window.navigationBarColor = n }
            val ctl = WindowInsetsControllerCompat(window, root)
            ctl.isAppearanceLightStatusBars = light
            ctl.isAppearanceLightNavigationBars = light
            navBg = n
            Metr.prefs(this@MainActivity).edit().putString("theme_bg", bg).putBoolean("theme_light", light).apply()
        } }
        @JavascriptInterface fun openExternal(url: String) { runOnUiThread {
            val uri = Uri.parse(url)
            // Only http(s) links open, and only on phones. Other schemes, and every link on TV,
            // are ignored.
            if (!isTv() && (uri.scheme == "https" || uri.scheme == "http"))
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        } }
        @JavascriptInterface fun share(title: String, url: String) { runOnUiThread {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, if (url.isNotBlank()) "$title\n$url" else title)
            runCatching { startActivity(Intent.createChooser(i, "Поделиться")) }
        } }
        @JavascriptInterface fun remind(id: String, title: String, start: Double, on: Boolean): String {
            // JavaScript numbers arrive as Double, and the start time is truncated to Long. The
            // result reports whether exact alarms and notifications are available.
            Metr.setReminder(this@MainActivity, id, title, start.toLong(), on)
            return JSONObject().put("exact", Metr.canExact(this@MainActivity))
                .put("notif", notifOk()).toString()
        }
        @JavascriptInterface fun reminders(): String = Metr.reminders(this@MainActivity).toString()
        @JavascriptInterface fun setFavorites(json: String) {
            Metr.prefs(this@MainActivity).edit().putString("fav", json).apply()
            Metr.syncWork(this@MainActivity)
        }
        @JavascriptInterface fun adsOn(): Boolean = !isTv() && this@MainActivity.adsOn()
        @JavascriptInterface fun adSlots(json: String) { runOnUiThread { inl?.update(json) } }
        @JavascriptInterface fun appVersion(): String = "1.2.0 (27)"
        @JavascriptInterface fun toggleAds(): Boolean {
            // Flips the stored flag and returns the new "off" state. commit() writes synchronously
            // before the UI work below is queued.
            val off = !Metr.prefs(this@MainActivity).getBoolean("ads_off", false)
            Metr.prefs(this@MainActivity).edit().putBoolean("ads_off", off).commit()
            runOnUiThread {
                ads.setOff(off)
                if (!off && !isTv()) ads.init()
                updateBanner()
                // Turning ads off drops the inline layer. Turning them on recreates it only if
                // none exists and the build has ads.
                if (off) { inl?.clear(); inl = null }
                else if (!isTv() && adsOn() && inl == null)
                    inl = InlineAds(this@MainActivity, web, inlLayer, ads.bannerUnit) { id ->
                        web.post { web.evaluateJavascript("window.__adFail&&__adFail('$id')", null) }
                    }
                // Tells the page the ad state changed after the native side has applied it.
                web.evaluateJavascript("window.__adsChanged&&__adsChanged()", null)
            }
            return off
        }
        @JavascriptInterface fun setPref(key: String, on: Boolean) {
            // Only the two notification keys are accepted; other keys are ignored silently.
            if (key in setOf("n_news", "n_ep")) {
                Metr.prefs(this@MainActivity).edit().putBoolean(key, on).apply()
                Metr.syncWork(this@MainActivity)
            }
        }
        @JavascriptInterface fun prefs(): String {
            val sp = Metr.prefs(this@MainActivity)
            // Both notification preferences default to true when never set.
            return JSONObject().put("n_news", sp.getBoolean("n_news", true))
                .put("n_ep", sp.getBoolean("n_ep", true))
                .put("exact", Metr.canExact(this@MainActivity))
                .put("notif", notifOk())
                .toString()
        }
        @JavascriptInterface fun openExactAlarmSettings() { runOnUiThread {
            if (Build.VERSION.SDK_INT >= 31) runCatching {
                startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")))
            }
        } }
        @JavascriptInterface fun requestNotifications() { runOnUiThread {
            // On API 33+ this asks for the runtime permission. On older versions, notifications
            // can be off only in settings, so the app notification settings open instead.
            if (Build.VERSION.SDK_INT >= 33 && !notifOk())
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            else if (!notifOk()) runCatching {
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            }
        } }
        @JavascriptInterface fun setSchedule(json: String) {
            Metr.prefs(this@MainActivity).edit().putString("sched", json).apply()
            Metr.updateWidgets(this@MainActivity)
        }
        /**
         * Sleep requests go to RadioService as an intent carrying the minutes.
         */
        @JavascriptInterface fun sleep(min: Int) { runOnUiThread {
            startService(Intent(this@MainActivity, RadioService::class.java)
                .setAction(RadioService.ACT_SLEEP).putExtra("min", min))
        } }
        @JavascriptInterface fun sleepLeft(): Long = RadioService.sleepLeftSec()
        @JavascriptInterface fun launch(): String { val s = launchJson; launchJson = "{}"; return s }
        @JavascriptInterface fun isTv(): Boolean = isTvLazy
        @JavascriptInterface fun net(): String = netJson
        @JavascriptInterface fun info(): String = JSONObject().put("version", "1.2.0").toString()
        @JavascriptInterface fun deviceInfo(): String = MetrStats.deviceInfo(this@MainActivity)
        @JavascriptInterface fun pendingCrash(): String = MetrStats.pendingCrash(this@MainActivity)
    }

    private var navBg = 0xFF0B0D11.toInt()
    private fun adsOn(): Boolean =
        resources.getBoolean(R.bool.ads_enabled) &&
        !Metr.prefs(this).getBoolean("ads_off", false)
    /**
     * Currently only hides the banner, whatever the tab or video state.
     */
    private fun updateBanner() {
        ads.hideBanner()
    }
    private val listTabs = setOf("news", "prog", "video", "shows")
    /**
     * Removes the fullscreen view and restores system bars. TV gets an unspecified orientation,
     * undoing the landscape forced in onShowCustomView; phones go back to orient().
     */
    fun exitFullscreen() {
        fsView?.let { root.removeView(it) }
        fsView = null; fsCb = null
        keepOn(true)
        orient()
        WindowInsetsControllerCompat(window, root).show(WindowInsetsCompat.Type.systemBars())
        if (isTv()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else orient()
    }

    /**
     * Runs f immediately when connected. Otherwise it attaches f to the shared pending future,
     * which completes on the main executor. The first completion stores the controller and adds
     * one listener, so later completions do not add duplicates. If the connection fails, f is
     * dropped.
     */
    private fun withCtrl(f: (MediaController) -> Unit) {
        ctrl?.let { f(it); return }
        val fut = ctrlF ?: MediaController.Builder(this, SessionToken(
            this, ComponentName(this, RadioService::class.java))).buildAsync().also { ctrlF = it }
        fut.addListener({
            runCatching { fut.get() }.getOrNull()?.let { c ->
                if (ctrl == null) {
                    ctrl = c
                    c.addListener(object : Player.Listener {
                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            // Reports playWhenReady rather than isPlaying, so buffering still
                            // counts as playing to the page.
                            js("window.__radio&&__radio(${c.playWhenReady})")
                        }
                    })
                }
                f(c)
            }
        }, mainExecutor)
    }
    /**
     * Posts to the UI thread, so it can be called from the network callback and bridge threads.
     */
    fun js(s: String) = runOnUiThread { web.evaluateJavascript(s, null) }
    /**
     * Resyncs the page's radio indicator whenever the activity becomes visible, connecting if
     * needed.
     */
    override fun onStart() { super.onStart(); withCtrl { js("window.__radio&&__radio(${it.playWhenReady})") } }
    override fun onResume() {
        keepOn(true)
        super.onResume()
        web.onResume(); js("window.__resume&&__resume()")
        // An app-open ad is considered only after more than 240 s in the background on the "efir"
        // tab. For example, pausing at 1,000,000 ms and resuming at 1,300,000 ms gives 300,000 ms,
        // which qualifies.
        if (bgSince > 0 && SystemClock.elapsedRealtime() - bgSince > 240_000 && tab == "efir") {
            ads.maybeAppOpen()
        }
        bgSince = 0L
    }
    override fun onPause() {
        keepOn(false)
        // Keeps the WebView running when picture-in-picture may start or is active, so playback
        // continues through the transition.
        if (!pipWanted() && !isInPictureInPictureMode) web.onPause()
        bgSince = SystemClock.elapsedRealtime()
        super.onPause()
    }
    override fun onStop() {
        keepOn(false)
        if (!isInPictureInPictureMode) web.onPause()
        super.onStop()
    }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    override fun onDestroy() {
        // Releases in order: network callback, ads, controller future, then the WebView, before
        // super.
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(netCb) }
        ads.destroy()
        ctrlF?.let { MediaController.releaseFuture(it) }; ctrl = null
        web.destroy()
        super.onDestroy()
    }

    private fun orient() {
        if (isTv()) return
        // Phones use landscape during either kind of fullscreen and portrait otherwise.
        requestedOrientation =
            if (fsView != null || webFull) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    private fun keepOn(fg: Boolean) {
        // на ТВ экран всегда включён; на телефоне — пока активен плеер (видео/фуллскрин)
        if (fg && (isTv() || videoOpen || fsView != null)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
