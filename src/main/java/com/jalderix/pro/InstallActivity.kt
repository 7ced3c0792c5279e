/*
 * Shows a dialog about the installed app named by the package_name extra, with its icon and label
 * loaded from PackageManager. Any failure while building it, such as a missing extra or an unknown
 * package, is reported and the activity finishes without showing a dialog. The check and settings
 * buttons log an event, dismiss notification 202 and open the main activity with
 * action.suspicious_apps or action.profile; the close button only finishes.
 */
package com.jalderix.pro

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.support.Analytics
import app.support.AppUtils
import com.jalderix.pro.receivers.InternalReceiver
import reporting.ErrorReporter

class InstallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val packageName = intent.getStringExtra("package_name")!!
            val pm = packageManager
            val appInfo = pm.getApplicationInfo(packageName, 0)
            // The cast throws if the label is not a plain String, for example a styled
            // CharSequence, and the catch below then finishes the activity.
            val appName = pm.getApplicationLabel(appInfo) as String
            val appIcon = pm.getApplicationIcon(appInfo)
            setContentView(R.layout.dialog_install_app)
            findViewById<ImageView>(R.id.btn_settings).setOnClickListener { onSettingsButtonClick() }
            findViewById<ImageView>(R.id.btn_close).setOnClickListener { onCloseClick() }
            findViewById<ImageView>(R.id.app_icon).setImageDrawable(appIcon)
            findViewById<TextView>(R.id.app_name_text).text = appName
            findViewById<Button>(R.id.btn_check_app).setOnClickListener { onCheckAppClick() }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
            finish()
        }
    }

    private fun onCloseClick() {
        finish()
    }

    private fun onSettingsButtonClick() {
        Analytics.reportEvent("install dialog, settings button")
        InternalReceiver.closeNotification(this, 202)
        AppUtils.openMainActivity(this, "action.profile")
        finish()
    }

    private fun onCheckAppClick() {
        Analytics.reportEvent("install dialog, check app button")
        InternalReceiver.closeNotification(this, 202)
        AppUtils.openMainActivity(this, "action.suspicious_apps")
        finish()
    }

    companion object
}
