/*
 * Supplies MaxNativeAdLoader with native ad views built from a given layout. The binder maps the
 * layout's view ids to each ad asset slot.
 */
package app.support

import android.content.Context
import app.ads.nativeview.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.jalderix.pro.R

class MaxNativeAdFactory(
    private val context: Context,
    private val layoutId: Int
) : MaxNativeAdLoader.AdViewFactory {
    override fun createAdView(): MaxNativeAdView {
        // Each id must exist in layoutId, so the SDK can fill the headline, icon, body,
        // advertiser, choices and button.
        val binder = MaxNativeAdViewBinder.Builder(layoutId)
            .setTitleTextViewId(R.id.ad_headline)
            .setIconImageViewId(R.id.ad_app_icon)
            .setBodyTextViewId(R.id.ad_body)
            .setAdvertiserTextViewId(R.id.ad_advertiser)
            .setIconImageViewId(R.id.ad_app_icon)
            .setOptionsContentViewGroupId(R.id.ad_choices_view)
            .setCallToActionButtonId(R.id.ad_call_to_action)
            .build()
        return MaxNativeAdView(binder, context)
    }
}
