// Stand-in for the mobile ads SDK, which no registry here serves: only the names the app calls.
package com.yandex.mobile.ads.interstitial

import com.yandex.mobile.ads.common.FullScreenAd
import com.yandex.mobile.ads.common.FullScreenAdEventListener
import com.yandex.mobile.ads.common.FullScreenAdLoadListener
import com.yandex.mobile.ads.common.FullScreenAdLoader

typealias InterstitialAd = FullScreenAd
typealias InterstitialAdEventListener = FullScreenAdEventListener
typealias InterstitialAdLoadListener = FullScreenAdLoadListener
typealias InterstitialAdLoader = FullScreenAdLoader
