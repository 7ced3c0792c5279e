/*
 * Posts a heads-up notification when another package has just been installed, but only while this
 * app is in the background and the install-dialog preference allows it. onReceive filters the
 * broadcast, then resolves the package name from the intent data. It skips packages first
 * installed more than 10 seconds earlier. For a fresh install it vibrates, makes sure notification
 * channel "202" exists and then calls showInstalledNotification, which posts under fixed id 202.
 * Any Throwable is sent to ErrorReporter instead of escaping the receiver.
 */
package app.install.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.jalderix.pro.R
import com.jalderix.pro.receivers.InternalReceiver

import reporting.ErrorReporter

import app.support.Analytics
import app.support.AppUtils
import app.support.Translator

class PackageAddedReceiver : BroadcastReceiver() {

    private fun showInstalledNotification(context: Context, info: PackageInfo) {
        val pm = context.packageManager
        val appInfo = pm.getApplicationInfo(info.packageName, 0)
        val appName = pm.getApplicationLabel(appInfo) as String
        val appLogo = pm.getApplicationIcon(appInfo)
        // A RemoteViews image needs a Bitmap, so the Drawable is drawn onto a canvas backed by a
        // bitmap of its intrinsic size, with bounds set to fill it.
        val bitmap = Bitmap.createBitmap(appLogo.intrinsicWidth, appLogo.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        appLogo.setBounds(0, 0, canvas.width, canvas.height)
        appLogo.draw(canvas)

        // This larger layout is used only for the heads-up and expanded views below; its three
        // click targets each get their own PendingIntent.
        val warningView = RemoteViews(context.packageName, R.layout.suspicious_app_warning_small)
        // startIntent is reused for the collapsed view's Check button and as the whole
        // notification's content intent.
        val startIntent =
            InternalReceiver.createActivityIntent(
                context,
                "action.suspicious_apps",
                InternalReceiver.buildExtras(202)
            )
        warningView.setOnClickPendingIntent(R.id.btnChecksAll, startIntent)
        warningView.setOnClickPendingIntent(
            R.id.ll_info,
            InternalReceiver.createActivityIntent(
                context,
                "action.profile",
                InternalReceiver.buildExtras(202)
            )
        )
        warningView.setOnClickPendingIntent(
            R.id.btn_cancel,
            InternalReceiver.createCloseNotificationIntent(context, 202),
        )
        warningView.setTextViewText(R.id.tvInfoS, appName)
        warningView.setImageViewBitmap(R.id.iv_deviceIcon, bitmap)

        // This is the collapsed layout, with labels passed through Translator for the current
        // context.
        val newRemoteView = RemoteViews(context.packageName, R.layout.rec_new_app_installed)
        newRemoteView.setImageViewResource(R.id.ivNewAppInstalled, R.drawable.rec_notification_critical)
        newRemoteView.setTextViewText(R.id.tvNewAppInstalled, Translator.translate("Application added", context))
        newRemoteView.setViewVisibility(R.id.tvAppPkgName, View.VISIBLE)
        newRemoteView.setTextViewText(R.id.tvAppPkgName, info.packageName)
        newRemoteView.setTextViewText(R.id.tvInfo, Translator.translate("It is recommended to check the application", context))
        newRemoteView.setTextViewText(R.id.btnCheckNewApp, Translator.translate("Check", context))
        newRemoteView.setOnClickPendingIntent(R.id.btnCheckNewApp, startIntent)
        // Channel "202" must already exist, which onReceive ensures, because on Android 8+ a
        // notification posted to a missing channel is not shown.
        var builder = NotificationCompat.Builder(context, "202")
            .setSmallIcon(R.drawable.ic_default)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContent(newRemoteView)
            .setGroup("202")
            .setCustomContentView(newRemoteView)
            .setContentIntent(startIntent)
        // Expanded and heads-up custom views are only set up to Android 11
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            builder = builder.setCustomHeadsUpContentView(warningView)
                .setCustomBigContentView(warningView)
        }
        val notification = builder.build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing id 202 replaces any earlier notification from this receiver, so only the latest
        // install stays visible.
        notificationManager.notify(202, notification)
    }

    private fun extractPackageName(intent: Intent): String? {
        // Package broadcasts carry a package: URI whose scheme-specific part is the package name;
        // returns null when the intent has no data.
        return intent.data?.schemeSpecificPart
    }

    private fun vibrate(context: Context) {
        // Vibrates for 500 ms, using VibrationEffect on API 26+ and the older long overload below
        // that; nothing happens if the service is null.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else vibrator?.vibrate(500)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // Does nothing unless AppUtils.isAppInBackground returns true.
            if (!AppUtils.isAppInBackground(context)) return
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED, "android.intent.action.INSTALL_PACKAGE" -> {
                    // Defaults to true, so a missing key still shows the notification.
                    val isShowDialog = AppUtils.getPrefs(context).getBoolean("flutter.isShowInstallAppDialog", true)
                    if (!isShowDialog) return

                    // intent cannot be null here, because intent?.action matched a non-null
                    // string.
                    val packageName = extractPackageName(intent!!)
                    if (packageName == null) {
                        ErrorReporter.reportWarning("empty package name")
                        return
                    }
                    // This throws if the package is already gone, and the outer catch reports it.
                    val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                    // Only freshly installed packages (within the last 10 seconds) are reported
                    val installedSec = (System.currentTimeMillis() - packageInfo.firstInstallTime) / 1000
                    // Example: installed 10,999 ms ago gives 10 after integer division and passes,
                    // while 12,500 ms gives 12 and returns.
                    if (installedSec > 10) {
                        ErrorReporter.reportMessage("package $packageName installed earlier: $installedSec")
                        return
                    }
                    Analytics.reportEvent("Trigger install app : show notification")
                    vibrate(context)

                    AppUtils.createNotificationChannel(
                        Translator.translate("Application installing", context),
                        "202",
                        context
                    )
                    // This runs after the channel is created, as the ordering rule at 71 requires.
                    showInstalledNotification(context, packageInfo)
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable keeps every failure, including missing packages or bad icons,
            // inside the receiver.
            ErrorReporter.reportException(e)
        }
    }

    companion object
}
