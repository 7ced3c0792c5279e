/*
 * Builds native ad views for the Google Mobile Ads Flutter plugin. The views are inflated from a
 * layout, each asset is filled, and the view is then bound to the ad.
 */
package app.support

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.jalderix.pro.R
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class NativeAdViewFactory(
    private val layoutInflater: LayoutInflater,
    private val layoutId: Int
) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView {
        // The layout's root must be a NativeAdView, and it is inflated without a parent.
        val adView = layoutInflater.inflate(layoutId, null) as NativeAdView
        // Registering asset views on the NativeAdView lets the SDK attribute clicks and
        // impressions to them.
        adView.headlineView = adView.findViewById(R.id.native_ad_headline)
        adView.bodyView = adView.findViewById(R.id.native_ad_body)
        adView.callToActionView = adView.findViewById(R.id.native_ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.app_icon)

        (adView.headlineView as TextView).text = nativeAd.headline
        if (nativeAd.body == null) {
            // A missing body or call to action becomes INVISIBLE and keeps its space. A missing
            // icon becomes GONE and collapses.
            adView.bodyView!!.visibility = View.INVISIBLE
        } else {
            adView.bodyView!!.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView!!.visibility = View.INVISIBLE
        } else {
            adView.callToActionView!!.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView!!.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon!!.drawable
            )
            adView.iconView!!.visibility = View.VISIBLE
        }

        // Called after every asset is filled, so the ad is bound to the finished view.
        adView.setNativeAd(nativeAd)

        return adView
    }
}
