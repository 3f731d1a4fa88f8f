/*
 * Overlays inline banner views on a WebView. update takes JSON holding top/bot clip bounds and
 * slots "s" with id, x, y and w in CSS pixels. It creates a banner for each new id, updates
 * positions for known ids and destroys ids no longer listed. place turns those positions into
 * screen pixels using density and the WebView's scrollY. It runs after every update, every
 * successful load and every WebView scroll, so banners move with the page. The slots map is the
 * only shared state; create puts a slot into it before its ad has loaded.
 */
package ru.cymeno.metrtv

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONObject

/**
 * Инлайн-баннеры поверх WebView: по позициям слотов из JSON рисуем
 * Yandex BannerAdView, двигаем их translationX/translationY и клипим слоем.
 */
class InlineAds(
    private val c: Context,
    private val web: WebView,
    private val layer: ClipFrame,
    private val unitId: String,
    private val onFail: (String) -> Unit
) {
    data class Slot(val v: BannerAdView, var top: Float, var left: Float, var w: Float, var ok: Boolean = false)
    private val slots = HashMap<String, Slot>()
    private val dp get() = c.resources.displayMetrics.density
    var enabled = true

    init {
        layer.scrollTarget = web
        // WebView скроллит сам — подтягиваем вьюхи той же дельтой
        web.setOnScrollChangeListener { _, _, _, _, _ -> place() }
    }

    fun update(json: String) {
        // When disabled, each update removes and destroys all existing banners instead of
        // positioning anything.
        if (!enabled) { clear(); return }
        val j = runCatching { JSONObject(json) }.getOrNull() ?: return
        // The bounds are CSS pixels scaled to screen pixels, e.g. top 56 at density 2.5 gives 140.
        layer.clip((j.optDouble("top") * dp).toInt(), (j.optDouble("bot") * dp).toInt())
        val arr = j.optJSONArray("s")
        val alive = HashSet<String>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.getString("id"); alive.add(id)
            // If create returns null, because the cap is reached or construction failed, that
            // entry is skipped for this pass, but its id still counts as alive.
            val sl = slots[id] ?: (create(id, o.getDouble("w").toFloat()) ?: continue)
            sl.top = o.getDouble("y").toFloat(); sl.left = o.getDouble("x").toFloat(); sl.w = o.getDouble("w").toFloat()
        }
        // убрать исчезнувшие
        (slots.keys - alive).forEach {
            slots.remove(it)?.let { sl -> layer.removeView(sl.v); runCatching { sl.v.destroy() } }
        }
        place()
    }

    private fun create(id: String, wCss: Float): Slot? {
        // No more than 12 banners exist at once.
        if (slots.size >= 12) return null
        return runCatching {
            val v = BannerAdView(c)
            v.setAdSize(BannerAdSize.inline(c, wCss.toInt(), 100))
            val sl = Slot(v, 0f, 0f, wCss)
            v.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() { sl.ok = true; v.setVisibility(View.VISIBLE); place() }
                override fun onAdFailedToLoad(e: AdRequestError) { Log.w(tag, "inline $id: $e"); v.setVisibility(View.GONE); onFail(id) }
                override fun onAdClicked() {}
                override fun onImpression(d: ImpressionData?) {}
            })
            // A banner starts INVISIBLE and becomes VISIBLE only after it loads. On failure it
            // goes GONE and the id is passed to onFail, but the slot stays in the map until update
            // stops listing it.
            v.setVisibility(View.INVISIBLE)
            layer.addView(v, FrameLayout.LayoutParams((wCss * dp).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT))
            slots[id] = sl
            v.loadAd(AdRequest.Builder(unitId).build())
            sl
        }.getOrElse { Log.w(tag, "inline create: $it"); null }
    }

    // Ставит баннеры по координатам слотов с учётом прокрутки WebView
    fun place() {
        val sy = web.scrollY
        slots.values.forEach { sl ->
            sl.v.translationX = sl.left * dp
            // For example, top 300 at density 2 with scrollY 200 gives translationY 400, so the
            // banner stays fixed to page content as the WebView scrolls.
            sl.v.translationY = sl.top * dp - sy
        }
    }

    fun clear() { slots.values.forEach { layer.removeView(it.v); runCatching { it.v.destroy() } }; slots.clear() }

    private val tag = "MetrAds"
}
