/*
 * Registers three package and power receivers in onCreate through register, so each lands in the
 * receivers list, and schedules the limit alarm once per service instance. Each start command
 * rebuilds the ongoing notification from the stored usage text and promotes the service with it,
 * and onDestroy unregisters what the list holds. getAppName takes the application from the
 * injector, so it needs no service instance.
 */
package com.jalderix.pro.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.install.receiver.PackageAddedReceiver
import app.support.AppUtils
import app.support.NotificationImportance
import app.support.Translator
import app.usagestats.UsageStatsHelper
import com.jalderix.pro.R
import com.jalderix.pro.receivers.InternalReceiver
import com.jalderix.pro.receivers.LimitAlarmReceiver
import com.jalderix.pro.receivers.PowerConnectedReceiver
import com.jalderix.pro.receivers.UninstallReceiver
import di.Injector

/**
 * Keeps the app running with today's screen time in its notification. While it runs it holds the
 * receivers that Android 8 and later no longer deliver from the manifest, and the alarm that
 * checks the time limits.
 */
class ForegroundService : Service() {
    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        register(PowerConnectedReceiver(), IntentFilter(Intent.ACTION_POWER_CONNECTED))
        register(UninstallReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
            // Package broadcasts carry a package: data URI, and a filter without this scheme would
            // not match them.
            addDataScheme("package")
        })
        register(PackageAddedReceiver(), IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") })
        scheduleLimitAlarm()
    }

    /**
     * "flutter.current_usage" is stored by UsageStatsHelper.updateCurrentUsage before it starts
     * this service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppUtils.createNotificationChannel(Translator.translate("Screen time", this), CHANNEL_ID, this, NotificationImportance.Low)
        // getString is typed nullable in Kotlin, so the Elvis repeats the default; with no saved
        // usage the text reads 00h:00m.
        val currentUsage = AppUtils.getPrefs(this).getString("flutter.current_usage", "00h:00m") ?: "00h:00m"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_small)
            .setContentTitle(Translator.translate("Screen time today", this))
            .setContentText(currentUsage)
            .setContentIntent(InternalReceiver.createActivityIntent(this, "action.limitStats", null))
            .setOngoing(true)
            .build()
        // The same id is used on every start, so a repeated start replaces the text of the one
        // notification, for example once the stored usage becomes 01h:20m.
        startForeground(NOTIFICATION_ID, notification)
        // After the system kills the service it may recreate it with a null intent; the intent is
        // never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        receivers.forEach { unregisterReceiver(it) }
        receivers.clear()
        super.onDestroy()
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        registerReceiver(receiver, filter)
        receivers.add(receiver)
    }

    private fun scheduleLimitAlarm() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with this explicit intent yields an equal PendingIntent each time, so a
        // later schedule replaces the alarm instead of adding a second one.
        val alarmIntent = PendingIntent.getBroadcast(
            this, 0, Intent(this, LimitAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The first alarm comes about fifteen minutes after onCreate, then roughly every fifteen
        // minutes; inexact timing lets the system batch it, and RTC_WAKEUP wakes the device.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            alarmIntent
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 100
        private const val CHANNEL_ID = "foreground_service"

        fun getAppName(packageName: String): String {
            return UsageStatsHelper.getAppName(packageName, Injector.getInstance().getComponent().application)
        }
    }
}
