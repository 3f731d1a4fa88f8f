// Stand-in for the mobile ads SDK, which no registry here serves: only the members the app calls.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.answer

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        /** A sticky banner of the given width in dp; its height is the SDK's, 50 here. */
        fun sticky(context: Context, width: Int) = BannerAdSize(width, 50)

        fun inline(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}

/** An empty view that reports loaded (or failed, for a blank unit id). */
class BannerAdView(context: Context) : View(context) {
    var adSize: BannerAdSize? = null
        private set
    private var listener: BannerAdEventListener? = null

    fun setAdSize(size: BannerAdSize) { adSize = size }

    fun setBannerAdEventListener(l: BannerAdEventListener?) { listener = l }

    fun loadAd(request: AdRequest) =
        answer(request, { listener?.onAdLoaded(); listener?.onImpression(null) }) { listener?.onAdFailedToLoad(it) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (adSize?.height ?: 0) * resources.displayMetrics.density
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), h.toInt())
    }

    fun destroy() { listener = null }
}
