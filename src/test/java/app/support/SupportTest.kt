/*
 * Checks two helpers from app.support under Robolectric: Translator, which picks its text from the
 * locale stored in the Flutter shared preferences, and the native ad view factories, which bind a
 * NativeAd's fields to an inflated layout. setLocale must run before each translate call, because
 * changing the stored locale between calls changes the result.
 */
package app.support

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.jalderix.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * commit writes synchronously, so the new locale is in place before the next assertion calls
     * translate.
     */
    private fun setLocale(locale: String) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.locale", locale).commit()
    }

    @Test
    fun translatesToTheStoredLanguageFallsBackToEnglishAndKeepsUnknownTexts() {
        setLocale("ru_RU")
        assertEquals("Проверить", Translator.translate("Check", app))
        // A locale with no table, "de" here, falls back to English, so the English key comes back
        // unchanged; a text with no entry in any table is also returned as is.
        setLocale("de")
        assertEquals("Check", Translator.translate("Check", app))
        assertEquals("No such text", Translator.translate("No such text", app))
    }

    @Test
    fun nativeAdFactoriesBindTheAdsFields() {
        val icon = ColorDrawable(0xFF2196F3.toInt())
        val factory = NativeAdViewFactory(LayoutInflater.from(app), R.layout.native_ad)
        // With a null body the body view is kept INVISIBLE, and the icon view gets the very
        // drawable passed in, hence assertSame.
        val ad = factory.createNativeAd(NativeAd("Headline", null, "Install", NativeAd.Image(icon)), null)
        assertEquals("Headline", (ad.headlineView as TextView).text)
        assertEquals(View.INVISIBLE, ad.bodyView!!.visibility)
        assertEquals("Install", (ad.callToActionView as TextView).text)
        assertSame(icon, (ad.iconView as ImageView).drawable)
        // A null call to action hides its view as INVISIBLE, but a null icon uses GONE, so the
        // icon gives up its space while the button keeps its place.
        val noIcon = factory.createNativeAd(NativeAd("Headline", "Body", null, null), null)
        assertEquals("Body", (noIcon.bodyView as TextView).text)
        assertEquals(View.INVISIBLE, noIcon.callToActionView!!.visibility)
        assertEquals(View.GONE, noIcon.iconView!!.visibility)

        // The MAX factory only builds the view from a binder; these checks tie each binder slot to
        // its layout id, so renaming an id in max_native_ad breaks the binding.
        val max = MaxNativeAdFactory(app, R.layout.max_native_ad).createAdView()
        assertEquals(R.id.ad_headline, max.titleTextView.id)
        assertEquals(R.id.ad_body, max.bodyTextView.id)
        assertEquals(R.id.ad_advertiser, max.advertiserTextView.id)
        assertEquals(R.id.ad_app_icon, max.iconImageView.id)
        assertEquals(R.id.ad_choices_view, max.optionsContentViewGroup.id)
        assertEquals(R.id.ad_call_to_action, max.callToActionButton.id)
    }
}
