package app.ads.nativeview

import com.applovin.mediation.nativeAds.MaxNativeAdView

/**
 * Loads MAX native ads into the views its factory makes.
 */
class MaxNativeAdLoader {
    interface AdViewFactory {
        fun createAdView(): MaxNativeAdView
    }
}
