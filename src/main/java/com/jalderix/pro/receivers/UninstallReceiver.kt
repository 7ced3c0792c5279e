/*
 * Reacts to another app being removed by vibrating and posting a cleanup notification that names
 * it. This happens only while this app is in the background and the
 * flutter.isShowUninstallAppDialog preference is not false. onReceive filters the broadcast, takes
 * the package name from the intent data and creates the channel. showSmallUninstallNotification
 * builds the large uninstall_app_dialog view and a small view reused from the battery layout. The
 * clean and settings buttons open the main activity, close goes through InternalReceiver, and all
 * of them are tagged with id 200.
 */
package com.jalderix.pro.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import com.jalderix.pro.R
import com.jalderix.pro.receivers.InternalReceiver.Companion.buildExtras
import com.jalderix.pro.receivers.InternalReceiver.Companion.createActivityIntent
import com.jalderix.pro.receivers.InternalReceiver.Companion.createCloseNotificationIntent
import com.jalderix.pro.services.ForegroundService
import reporting.ErrorReporter
import app.support.Analytics
import app.support.Translator
import app.support.AppUtils

class UninstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // This check runs before the action is looked at, so no broadcast does anything while
            // the app is in the foreground.
            if (!AppUtils.isAppInBackground(context)) return
            val action = intent?.action
            // If both removal actions reach this receiver for one uninstall, the second notify
            // under the same id 200 replaces the first, though the device vibrates each time.
            if (
                action != null && (
                        action == Intent.ACTION_PACKAGE_REMOVED ||
                                action == Intent.ACTION_PACKAGE_FULLY_REMOVED)
            ) {
                // An update of an app also removes its old version, with EXTRA_REPLACING set.
                if (intent!!.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val preferences = AppUtils.getPrefs(context)
                // A missing preference counts as true.
                if (!preferences.getBoolean("flutter.isShowUninstallAppDialog", true)) return
                val packageName = getPackageNameFromIntent(intent!!)
                if (packageName == null) {
                    ErrorReporter.reportWarning("empty package name")
                    return
                }
                Analytics.reportEvent("Trigger uninstall app : show notification")
                vibrateDevice(context)
                AppUtils.createNotificationChannel(
                    Translator.translate("Application uninstalling", context),
                    UNINSTALL_RESIDUE_NOTIFICATION_ID.toString(),
                    context
                )
                showSmallUninstallNotification(context, packageName)
            }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }

    private fun showSmallUninstallNotification(context: Context, packageName: String) {
        val appName = ForegroundService.getAppName(packageName)
        val layout = RemoteViews(context.packageName, R.layout.uninstall_app_dialog)
        // This PendingIntent serves the large clean button, the small action button and the
        // notification body alike.
        val intent = createActivityIntent(context, "action.junkFiles", buildExtras(
            UNINSTALL_RESIDUE_NOTIFICATION_ID))
        layout.setOnClickPendingIntent(R.id.cleanButton, intent)
        layout.setOnClickPendingIntent(R.id.settingsButton, createActivityIntent(context,
            "action.profile", buildExtras(
                UNINSTALL_RESIDUE_NOTIFICATION_ID
            )))
        layout.setOnClickPendingIntent(R.id.closeButton, createCloseNotificationIntent(context,
            UNINSTALL_RESIDUE_NOTIFICATION_ID))
        layout.setTextViewText(R.id.descriptionText, HtmlCompat.fromHtml(
            String.format(context.getString(R.string.notification_uninstall_text), appName),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        ))
        val layoutSmall = RemoteViews(context.packageName, R.layout.battery_notification_small).apply {
            setImageViewResource(R.id.iconImage, R.drawable.ic_small_app)
            setTextViewText(R.id.smallTitleText, Translator.translate("Application removed", context))
            // The count field is made visible and holds the raw package name, not the app name.
            setViewVisibility(R.id.countText, View.VISIBLE)
            setTextViewText(
                R.id.countText,
                packageName
            )
            setTextViewText(
                R.id.messageText,
                Translator.translate("System cleaning recommended", context)
            )
            setTextViewText(R.id.actionButton, Translator.translate("Clean", context))
            setOnClickPendingIntent(R.id.actionButton, intent)
        }
        var builder = NotificationCompat.Builder(context, UNINSTALL_RESIDUE_NOTIFICATION_ID.toString())
            .setSmallIcon(R.drawable.ic_small)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContent(layoutSmall)
            .setGroup(UNINSTALL_RESIDUE_NOTIFICATION_ID.toString())
            .setCustomContentView(layoutSmall)
            .setContentIntent(intent)
        // Up to Android 11 (R), the dialog layout is also the heads-up and expanded view; later
        // versions show only the small layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            builder = builder
                .setCustomHeadsUpContentView(layout)
                .setCustomBigContentView(layout)
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(UNINSTALL_RESIDUE_NOTIFICATION_ID, builder.build())
    }

    private fun getPackageNameFromIntent(intent: Intent): String? {
        // Package broadcasts carry a "package:" URI, so "package:com.example.app" yields
        // "com.example.app"; an intent with no data gives null.
        return intent.data?.schemeSpecificPart
    }

    private fun vibrateDevice(context: Context) {
        // With no vibrator service, the null-checked calls below are skipped.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches vibrate for 500 ms; the VibrationEffect form exists only from Android
            // 8 (O).
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(500)
        }
    }

    companion object {
        /**
         * Shared with UninstallActivity's NOTIFICATION_ID, and used in string form as the channel
         * id and group id.
         */
        private const val UNINSTALL_RESIDUE_NOTIFICATION_ID = 200
    }
}
