// Stand-in for the mobile ads SDK, which no registry here serves: only the members the app calls.
package com.yandex.mobile.ads.appopenad

import android.app.Activity
import android.content.Context
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.SHOWN_MS
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.answer
import com.yandex.mobile.ads.common.onMain

interface AppOpenAdLoadListener {
    fun onAdLoaded(ad: AppOpenAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface AppOpenAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class AppOpenAdLoader(private val context: Context) {
    fun loadAd(request: AdRequest, listener: AppOpenAdLoadListener) =
        answer(request, { listener.onAdLoaded(AppOpenAd()) }, listener::onAdFailedToLoad)
}

/** A blank ad: show() reports shown, then dismissed as if closed [SHOWN_MS] later. */
class AppOpenAd internal constructor() {
    private var listener: AppOpenAdEventListener? = null

    fun setAdEventListener(l: AppOpenAdEventListener?) { listener = l }

    fun show(activity: Activity) {
        onMain { listener?.onAdShown(); listener?.onAdImpression(null) }
        onMain(SHOWN_MS) { listener?.onAdDismissed() }
    }
}
