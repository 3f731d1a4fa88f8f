// Stand-in for the mobile ads SDK, which no registry here serves: only the members the app calls.
// It never touches the network: a request with a unit id loads a blank ad, one with a blank id fails.
// A full-screen ad reports shown, then dismissed 5 s later. Every callback arrives on the main looper.
package com.yandex.mobile.ads.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object YandexAds {
    var ageRestricted = false
        private set

    fun setAgeRestricted(on: Boolean) { ageRestricted = on }

    fun initialize(context: Context, onInitialized: () -> Unit) { onMain(0, onInitialized) }
}

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

open class AdError(val description: String) {
    override fun toString() = "${javaClass.simpleName}($description)"
}

class AdRequestError(val code: Int, description: String) : AdError(description)

class ImpressionData(val rawData: String)

/** How long a blank full-screen ad stays before it is dismissed. */
private const val SHOWN_MS = 5_000L

private val main = Handler(Looper.getMainLooper())

internal fun onMain(delayMs: Long = 0, r: () -> Unit) { main.postDelayed(r, delayMs) }

/** Answers a load on the main looper: loaded for a request with a unit id, failed for a blank one. */
internal fun answer(request: AdRequest, loaded: () -> Unit, failed: (AdRequestError) -> Unit) = onMain {
    if (request.adUnitId.isBlank()) failed(AdRequestError(2, "no ad unit id")) else loaded()
}

// The interstitial and App Open ads behave alike here; their packages name these under the SDK's names.

interface FullScreenAdLoadListener {
    fun onAdLoaded(ad: FullScreenAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface FullScreenAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class FullScreenAdLoader(private val context: Context) {
    fun loadAd(request: AdRequest, listener: FullScreenAdLoadListener) =
        answer(request, { listener.onAdLoaded(FullScreenAd()) }, listener::onAdFailedToLoad)
}

/** A blank ad: show() reports shown, then dismissed as if closed [SHOWN_MS] later. */
class FullScreenAd internal constructor() {
    private var listener: FullScreenAdEventListener? = null

    fun setAdEventListener(l: FullScreenAdEventListener?) { listener = l }

    fun show(activity: Activity) {
        onMain { listener?.onAdShown(); listener?.onAdImpression(null) }
        onMain(SHOWN_MS) { listener?.onAdDismissed() }
    }
}
