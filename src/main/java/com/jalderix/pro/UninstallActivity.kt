/*
 * Shows the uninstall dialog as an activity for the package named in the "package_name" extra, and
 * fills the description with that app's name from ForegroundService.getAppName. The close button
 * only finishes the activity. The settings and clean buttons log an analytics event, cancel
 * notification 200, open the main activity with an action string and then finish. Any failure
 * during setup is reported, and the activity finishes at once.
 */
package com.jalderix.pro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.jalderix.pro.receivers.InternalReceiver
import com.jalderix.pro.services.ForegroundService
import reporting.ErrorReporter
import app.support.Analytics
import app.support.AppUtils

class UninstallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A missing extra throws here; the catch below reports it and finishes, so the dialog
            // never shows without a package.
            val previousPackage = intent.getStringExtra("package_name")!!
            val previousAppName = ForegroundService.getAppName(previousPackage)
            setContentView(R.layout.uninstall_app_dialog)
            findViewById<ImageView>(R.id.settingsButton).setOnClickListener { onSettingsClicked(it) }
            findViewById<ImageView>(R.id.closeButton).setOnClickListener { onCloseClicked(it) }
            findViewById<TextView>(R.id.descriptionText).text = HtmlCompat.fromHtml(
                String.format(getString(R.string.notification_uninstall_text), previousAppName),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            findViewById<Button>(R.id.cleanButton).setOnClickListener { onCleanClicked(it) }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            finish()
        }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    private fun onSettingsClicked(view: View) {
        Analytics.reportEvent("uninstall dialog, settings button")
        InternalReceiver.closeNotification(this, NOTIFICATION_ID)
        AppUtils.openMainActivity(this, "action.profile")
        finish()
    }

    private fun onCleanClicked(view: View) {
        Analytics.reportEvent("uninstall dialog, clean button")
        InternalReceiver.closeNotification(this, NOTIFICATION_ID)
        AppUtils.openMainActivity(this, "action.junkFiles")
        finish()
    }

    companion object {
        /**
         * Equals the id UninstallReceiver posts its notification under, so these buttons dismiss
         * that notification.
         */
        private const val NOTIFICATION_ID = 200
    }
}
