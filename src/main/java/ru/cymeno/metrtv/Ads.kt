/*
 * Coordinates Yandex Mobile Ads for the main activity: a sticky banner inside the given container,
 * plus interstitial and App Open full-screen ads. init must run first, because it creates the
 * loaders and starts the SDK, and the SDK callback sets ready and starts the first loads. Every
 * load and show checks ready and off. Each full-screen format keeps one ad in a slot; the slot is
 * emptied when the ad is shown and refilled after dismissal or failure. showing, lastFull and
 * started decide when a full-screen ad may appear. Failed loads are retried on the main-thread
 * handler with growing delays.
 */
package ru.cymeno.metrtv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import kotlin.math.roundToInt

/**
 * Рекламный координатор.
 *
 *  Баннер — липкий, в контейнере [box], показывается, пока он взведён.
 *
 *  Полноэкран (интерстициал и App Open) — не чаще раза в gapMs, не в первую минуту
 *  после старта и не два сразу.
 */
class Ads(private val activity: MainActivity, private val box: FrameLayout) {

    private val tag = "MetrAds"
    private val demo = activity.resources.getBoolean(R.bool.ads_demo)
    private val bannerId = activity.getString(if (demo) R.string.ad_banner_demo_id else R.string.ad_banner_id)
    private val interId = activity.getString(if (demo) R.string.ad_interstitial_demo_id else R.string.ad_interstitial_id)
    private val openId = activity.getString(if (demo) R.string.ad_appopen_demo_id else R.string.ad_appopen_id)

    /**
     * The resource holds seconds; for example, 90 becomes a 90 000 ms minimum gap between
     * full-screen ads.
     */
    private val gapMs = activity.resources.getInteger(R.integer.ad_interstitial_min_gap_sec) * 1000L
    /**
     * Retries and the interstitial watchdog are posted to the main looper, so all state here is
     * touched on one thread; destroy clears them all.
     */
    private val h = Handler(Looper.getMainLooper())
    private var inited = false
    /** SDK поднято (инициализация прошла); до этого ничего не грузим. */
    private var ready = false
    /** Баннер взведён. */
    private var bannerWanted = false
    /**
     * True once any banner ad has loaded, so showBanner can reveal the box at once and a later
     * failed refresh keeps it visible.
     */
    private var bannerLoaded = false
    private lateinit var iLoader: InterstitialAdLoader
    private var iLoading = false
    private var inter: InterstitialAd? = null
    private lateinit var oLoader: AppOpenAdLoader
    private var oLoading = false
    private var open: AppOpenAd? = null
    private var banner: BannerAdView? = null
    /** Полноэкран сейчас на сцене — чтобы не наложить два. */
    private var showing = false
    /** Когда последний полный экран показан/закрылся — для паузы до следующего. */
    private var lastFull = 0L
    /** Момент старта — до первой рекламы выжидаем минуту. */
    private val started = SystemClock.elapsedRealtime()
    /**
     * Consecutive load failures per format, reset to zero on success; retry uses them for the
     * delay and for when to give up.
     */
    private var iFails = 0
    private var oFails = 0
    private var bFails = 0
    /** Выключатель рекламы пользователем. */
    private var off = Metr.prefs(activity).getBoolean("ads_off", false)

    val bannerUnit: String get() = bannerId

    /**
     * Turning ads off destroys the banner and drops a loaded interstitial, while turning them back
     * on only clears the flag, so the caller has to call init or showBanner again.
     */
    fun setOff(v: Boolean) {
        off = v
        if (v) {
            hideBanner()
            banner?.destroy(); banner = null; bannerLoaded = false
            box.removeAllViews()
            inter = null
        }
    }

    /** Поднять SDK и загрузить полноэкран. Баннер — только если взведён. */
    fun init() {
        if (!activity.resources.getBoolean(R.bool.ads_enabled)) { Log.i(tag, "ads disabled"); return }
        if (off) { Log.i(tag, "ads off by user"); return }
        // A repeated call only tops up the interstitial slot; the SDK setup runs once per
        // instance.
        if (inited) { if (ready) loadInter(); return }
        inited = true
        Log.i(tag, "ad units ${if (demo) "DEMO" else "real"}: $bannerId / $interId / $openId")
        iLoader = InterstitialAdLoader(activity)
        oLoader = AppOpenAdLoader(activity)
        YandexAds.setAgeRestricted(activity.resources.getBoolean(R.bool.ads_age_restricted))
        // If initialize throws, ready stays false and nothing is ever loaded by this instance.
        try {
            YandexAds.initialize(activity) {
                ready = true
                if (!off) {
                    loadInter()
                    // showBanner may have been called before the SDK was ready; at that time it
                    // only set bannerWanted, so it is repeated here.
                    if (bannerWanted) showBanner()
                }
            }
        } catch (t: Throwable) { Log.w(tag, "init: $t") }
    }

    /**
     * The delay grows with the failure count: the 1st failure waits 20 s and the 5th waits 100 s.
     * From the 6th on nothing is scheduled, and loading resumes only when a caller such as
     * maybeInterstitial calls the loader again.
     */
    private fun retry(fails: Int, r: () -> Unit) {
        if (fails <= 5) h.postDelayed({ r() }, 20_000L * fails)
    }

    // ---- полный ----

    fun loadInter() {
        // Keeps at most one interstitial loaded or in flight.
        if (!ready || off || inter != null || iLoading) return
        iLoading = true
        iLoader.loadAd(AdRequest.Builder(interId).build(),
            object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) { iLoading = false; inter = ad; iFails = 0 }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    iLoading = false; Log.w(tag, "inter: $error"); retry(++iFails) { loadInter() }
                }
            })
    }

    private fun loadOpen() {
        // A blank App Open unit id turns the format off.
        if (openId.isBlank() || !ready || off || open != null || oLoading) return
        oLoading = true
        oLoader.loadAd(AdRequest.Builder(openId).build(),
            object : AppOpenAdLoadListener {
                override fun onAdLoaded(ad: AppOpenAd) { oLoading = false; open = ad; oFails = 0 }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    oLoading = false; Log.w(tag, "appopen: $error"); retry(++oFails) { loadOpen() }
                }
            })
    }

    /** Уважает паузу и только один полноэкран за раз. */
    private fun fullAllowed(): Boolean {
        // Example with gapMs of 90 000: a dismissal at 200 s blocks the next ad until 290 s. While
        // lastFull is 0, only the 60 s-after-start rule applies.
        val now = SystemClock.elapsedRealtime()
        return !off && !showing && (now - started > 60_000) &&
            (lastFull == 0L || now - lastFull >= gapMs)
    }

    fun maybeInterstitial() {
        if (off) return
        // With nothing loaded, this starts a load and skips the show; if fullAllowed refuses, the
        // ad stays in the slot for a later call.
        val ad = inter ?: run { loadInter(); return }
        if (!fullAllowed()) return   // придержим до конца паузы
        // The slot is emptied before showing, so the loadInter calls from the listener are not
        // stopped by its inter != null guard.
        inter = null                  // одноразовый
        showing = true
        var shown = false
        // Сторож: если показ не начался или завис, возвращаемся в MainActivity
        val watchdog = Runnable {
            if (showing) {
                Log.w(tag, "inter watchdog: ${if (shown) "hung" else "not shown"}")
                showing = false
                try { activity.startActivity(Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) } catch (_: Throwable) {}
                loadInter()
            }
        }
        // The first deadline gives the ad 10 s to start; onAdShown replaces it with a 60 s
        // deadline for dismissal.
        h.postDelayed(watchdog, 10_000)
        ad.setAdEventListener(object : InterstitialAdEventListener {
            override fun onAdShown() {
                shown = true
                // The pause also starts at display, and dismissal restarts it later.
                lastFull = SystemClock.elapsedRealtime()
                h.removeCallbacks(watchdog); h.postDelayed(watchdog, 60_000)
            }
            override fun onAdFailedToShow(adError: AdError) {
                h.removeCallbacks(watchdog); showing = false; loadInter()
            }
            override fun onAdDismissed() {
                h.removeCallbacks(watchdog); showing = false
                lastFull = SystemClock.elapsedRealtime(); loadInter()
            }
            override fun onAdClicked() {}
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        ad.show(activity)
    }

    /** App Open — тот же координатор (общий флаг `showing`, пауза; показанная
     *  обнуляется и перезаряжается). Не загружено — подгружает и пропускает показ. */
    fun maybeAppOpen() {
        // There is no watchdog here, so showing is cleared only by onAdFailedToShow or
        // onAdDismissed.
        val ad = open ?: run { loadOpen(); return }
        if (!fullAllowed()) return
        open = null
        showing = true
        ad.setAdEventListener(object : AppOpenAdEventListener {
            override fun onAdShown() { lastFull = SystemClock.elapsedRealtime() }
            override fun onAdFailedToShow(adError: AdError) { showing = false; loadOpen() }
            override fun onAdDismissed() {
                showing = false; lastFull = SystemClock.elapsedRealtime(); loadOpen()
            }
            override fun onAdClicked() {}
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        ad.show(activity)
    }

    // ---- баннер ----

    /** Показать (взвести) баннер. */
    fun showBanner() {
        // When ads are off, the box is hidden and the banner is not marked as wanted.
        if (off) { box.visibility = View.GONE; return }
        bannerWanted = true
        // Before the SDK is ready this only marks the banner as wanted; the init callback calls
        // showBanner again.
        if (!ready) return
        if (banner == null) {
            val view = BannerAdView(activity)
            val dm = activity.resources.displayMetrics
            // The width in dp is pixels divided by density; for example, 1080 px at 2.625 gives
            // 411 dp.
            view.setAdSize(BannerAdSize.sticky(activity, (dm.widthPixels / dm.density).roundToInt()))
            view.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    bannerLoaded = true; bFails = 0
                    // могли убрать, пока грузили
                    box.visibility = if (bannerWanted) View.VISIBLE else View.GONE
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.w(tag, "banner: $error")
                    // After a first success, a failed refresh leaves the earlier banner showing.
                    if (!bannerLoaded) box.visibility = View.GONE
                    // The retry reloads the same view; if the banner was destroyed meanwhile,
                    // banner?. makes it a no-op.
                    retry(++bFails) { banner?.loadAd(AdRequest.Builder(bannerId).build()) }
                }
                override fun onAdClicked() {}
                override fun onImpression(impressionData: ImpressionData?) {}
            })
            box.addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            banner = view
            view.loadAd(AdRequest.Builder(bannerId).build())
        } else if (bannerLoaded) {
            box.visibility = View.VISIBLE
        }
    }

    /** Убрать баннер. */
    fun hideBanner() {
        // The view stays attached and loaded, so a later showBanner reveals it without a new
        // request.
        bannerWanted = false
        box.visibility = View.GONE
    }

    fun destroy() {
        // Cancels pending retries and any armed watchdog before the banner is released.
        h.removeCallbacksAndMessages(null)
        banner?.destroy(); banner = null
    }
}
