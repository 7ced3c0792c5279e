/*
 * Handles the app's own notification actions and builds the PendingIntents that trigger them.
 * Close actions carry the notification id as the action suffix and are routed to
 * closeNotification. The add-time-limit action rewrites the stored limit for the intent's package
 * and then reruns enforceLimits. Other receivers use the companion helpers to wire notification
 * buttons back to this receiver or to MainActivity.
 */
package com.jalderix.pro.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.jalderix.pro.MainActivity
import reporting.ErrorReporter
import app.support.Analytics
import app.support.AppUtils
import app.usagestats.collectForegroundTimes
import app.usagestats.enforceLimits
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar

class InternalReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val action = intent.action
            if (action != null && action.startsWith("com.jalderix.pro.act2.close.")) {
                // For example, "com.jalderix.pro.act2.close.802" yields 802; a non-numeric suffix
                // throws and is reported by the catch below.
                val notificationId = action.substring("com.jalderix.pro.act2.close.".length).toInt()
                closeNotification(context, notificationId)
                return
            }
            if (intent.action == "action.addTimeLimit") {
                Analytics.reportEvent("notification, click on TYPE_ADD_LIMIT_TIME")
                // The target package travels as the intent's package, as set by
                // createBroadcastIntent; with no package, nothing is changed.
                intent.getPackage()?.also { packageName ->
                    addTimeLimit(context, packageName)
                }
                return
            }
            ErrorReporter.reportMessage("Unsupported action ${intent.action}")
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }

    @Throws(IOException::class)
    private fun addTimeLimit(context: Context, packageName: String) {
        val current = Calendar.getInstance()
        current[Calendar.HOUR_OF_DAY] = 0
        current[Calendar.MINUTE] = 0
        current[Calendar.SECOND] = 0
        current[Calendar.MILLISECOND] = 0
        val startTime = current.timeInMillis
        val endTime = System.currentTimeMillis()
        val foregroundTimeForApp = collectForegroundTimes(startTime, endTime, context)[packageName]?.timeInForeground
        // Five minutes in milliseconds: an app used for 20 minutes today (1,200,000 ms) gets a
        // limit of 1,500,000 ms, and with no usage record the limit becomes 0.
        val timeToLimit = 1000 * 60 * 5
        val newTimeLimit = if (foregroundTimeForApp != null) foregroundTimeForApp + timeToLimit else 0L
        val preferences = AppUtils.getPrefs(context)
        val limitStats: MutableList<String> = ArrayList()
        val limitStatsData = preferences.getString("flutter.limitStats", "").toString()
        if (limitStatsData.isNotEmpty()) {
            // The stored value is a fixed prefix followed by the encoded list; the prefix is cut
            // off by its length without being checked and is put back when saving.
            val encodedLimits = limitStatsData.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length)
            limitStats.addAll(AppUtils.decodeStringList(encodedLimits) as MutableList<String>)
        }
        var oldLimitStat = ""
        var newLimitStat = ""
        // Entries are '@'-separated; the second part is the time limit, the third the package name
        for (limitStat in limitStats) {
            try {
                val parts = limitStat.split("@")
                // An entry with fewer than three parts throws here, is reported, and the loop goes
                // on; if several entries match, the last one wins.
                if (packageName == parts[2]) {
                    oldLimitStat = "${parts[0]}@${parts[1]}@${parts[2]}"
                    newLimitStat = "${parts[0]}@$newTimeLimit@${parts[2]}"
                }
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
        }
        limitStats.remove(oldLimitStat)
        // A package without an entry has nothing to update, so no empty entry is added.
        if (newLimitStat.isNotEmpty()) limitStats.add(newLimitStat)
        val editor = preferences.edit()
        editor.putString("flutter.limitStats", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + AppUtils.encodeStringList(limitStats))
        editor.apply()
        enforceLimits(context)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val NOTIFICATION_ID = 500

        fun closeNotification(context: Context?, notificationId: Int) {
            val notificationManager =
                context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.cancel(notificationId)
            Analytics.reportEvent("close notification", mapOf("notification_id" to notificationId))
        }

        fun createCloseNotificationIntent(context: Context, notificationId: Int): PendingIntent {
            return createBroadcastIntent(context, "com.jalderix.pro.act2.close.$notificationId")
        }

        fun createBroadcastIntent(context: Context, action: String, packageName: String? = null): PendingIntent {
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            val intent = Intent(context, InternalReceiver::class.java)
            intent.action = action
            if (packageName != null) intent.setPackage(packageName)
            // Every call uses request code 0, so these PendingIntents differ only by action and
            // package; a second call with the same pair returns the existing one, and before
            // Android 12 it is mutable.
            return PendingIntent.getBroadcast(context, 0, intent, flags)
        }

        fun createActivityIntent(context: Context, act: String, extras: Bundle?): PendingIntent {
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            return PendingIntent.getActivity(
                context, 0, MainActivity.createIntent(context, act, extras), flags
            )
        }

        fun buildExtras(closeNotificationId: Int? = 0, eventText: String? = null): Bundle {
            val extras = Bundle()
            // The default 0 still puts a close id of 0; only an explicit null leaves the key out.
            if (closeNotificationId != null)
                extras.putInt("com.jalderix.pro.act1.close", closeNotificationId)
            if (eventText != null)
                extras.putString("com.jalderix.pro.act1.event", eventText)
            return extras
        }
    }
}
