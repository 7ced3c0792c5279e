/*
 * Posts a battery-status notification when the charger is connected, unless the
 * flutter.isShowChargeDialog preference is false. onReceive creates the notification channel,
 * whose id is the notification id 802 as text. showBatteryNotification then fills a large and a
 * small RemoteViews layout from BatteryManager and the sticky battery-changed broadcast. The check
 * button, the small action button and the notification body share one PendingIntent to the main
 * activity, and the close button goes through InternalReceiver. Posting under the fixed id 802
 * replaces any earlier battery notification.
 */
package com.jalderix.pro.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.jalderix.pro.R
import com.jalderix.pro.receivers.InternalReceiver.Companion.buildExtras
import com.jalderix.pro.receivers.InternalReceiver.Companion.createActivityIntent
import com.jalderix.pro.receivers.InternalReceiver.Companion.createCloseNotificationIntent
import org.apache.commons.lang3.RandomUtils
import reporting.ErrorReporter
import app.support.Analytics
import app.support.Translator
import app.support.AppUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PowerConnectedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            val action = intent?.action
            if (action == null || action != Intent.ACTION_POWER_CONNECTED) return
            val preferences = AppUtils.getPrefs(context)
            // A missing preference counts as true, so the notification shows until the setting is
            // turned off.
            if (!preferences.getBoolean("flutter.isShowChargeDialog", true)) return
            Analytics.reportEvent("Trigger power: show notification")
            AppUtils.createNotificationChannel(Translator.translate("Charging check", context), BATTERY_CHARGE_NOTIFICATION_ID.toString(), context)
            showBatteryNotification(context)
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }

    private fun showBatteryNotification(context: Context) {
        val layout = RemoteViews(context.getPackageName(), R.layout.battery_notification)
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val percentage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Registering a null receiver only returns the last sticky battery-changed intent, without
        // registering anything.
        val batteryIntent = ContextWrapper(context.applicationContext)
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (batteryIntent == null) {
            ErrorReporter.reportMessage("Battery intent is null")
            return
        }
        layout.setTextViewText(R.id.titleText, Translator.translate("Battery Status", context))
        layout.setTextViewText(R.id.timeText, getCurrentTime())
        // Only exactly 100 reads as full; 99 shows the charge status.
        layout.setTextViewText(R.id.statusText, (if (percentage == 100) "FULL" else "CHARGE"))
        layout.setTextViewText(R.id.timeChargeText, getChargeTimeText(context, batteryManager))
        layout.setTextViewText(R.id.percentageText, "$percentage%")
        layout.setTextViewText(R.id.temperatureText, getTemperatureText(batteryIntent))
        layout.setTextViewText(R.id.textVoltage, getVoltageText(batteryIntent))
        layout.setTextViewText(R.id.textTechnology, getTechnology(batteryIntent))
        layout.setTextViewText(R.id.checkButton, Translator.translate("Check", context))
        // Thresholds: 71 and up is good, 41 to 70 is medium, and anything lower is bad, including
        // a negative value from an unsupported property.
        when {
            percentage > 70 -> layout.setImageViewResource(R.id.batteryImage, R.drawable.battery_good)
            percentage in 41..70 -> layout.setImageViewResource(R.id.batteryImage, R.drawable.battery_medium)
            else -> layout.setImageViewResource(R.id.batteryImage, R.drawable.battery_bad)
        }
        // The commons-lang3 nextInt excludes the upper bound, so a new number from 10 to 29 is
        // drawn each time the notification is built.
        layout.setTextViewText(R.id.createdDateText, context.getString(R.string.battery_created_date_title, RandomUtils.nextInt(10, 30)))
        // Request code 0 with FLAG_UPDATE_CURRENT means this PendingIntent is shared with any
        // other "action.battery" intent and carries these extras, with close id 802.
        val pendingIntent = createActivityIntent(context, "action.battery", buildExtras(BATTERY_CHARGE_NOTIFICATION_ID))
        layout.setOnClickPendingIntent(R.id.checkButton, pendingIntent)
        layout.setOnClickPendingIntent(R.id.settingsButton, createActivityIntent(context, "action.profile", buildExtras(BATTERY_CHARGE_NOTIFICATION_ID)))
        layout.setOnClickPendingIntent(R.id.closeButton, createCloseNotificationIntent(context, BATTERY_CHARGE_NOTIFICATION_ID))
        val layoutSmall = RemoteViews(context.packageName, R.layout.battery_notification_small)
        layoutSmall.setTextViewText(R.id.smallTitleText, Translator.translate("Battery Status", context))
        layoutSmall.setImageViewResource(R.id.iconImage, R.drawable.ic_battery_icon_1)
        layoutSmall.setTextViewText(R.id.messageText, Translator.translate("Some apps are battery-intensive", context))
        layoutSmall.setTextViewText(R.id.actionButton, Translator.translate("Check", context))
        layoutSmall.setOnClickPendingIntent(R.id.actionButton, pendingIntent)
        var builder = NotificationCompat.Builder(context, BATTERY_CHARGE_NOTIFICATION_ID.toString())
            .setSmallIcon(R.drawable.ic_small)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContent(layoutSmall)
            .setGroup(BATTERY_CHARGE_NOTIFICATION_ID.toString())
            .setCustomContentView(layoutSmall)
            .setContentIntent(pendingIntent)
        // Up to Android 11 (R), the large layout also serves as the heads-up and expanded view;
        // later versions get only the small layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            builder = builder
                .setCustomHeadsUpContentView(layout)
                .setCustomBigContentView(layout)
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(BATTERY_CHARGE_NOTIFICATION_ID, builder.build())
    }

    private fun getTechnology(intent: Intent): String {
        // A null bundle or a missing extra still yields a string, since toString on null gives
        // "null".
        return intent.extras?.getString(BatteryManager.EXTRA_TECHNOLOGY).toString()
    }

    private fun getTemperatureText(batteryIntent: Intent): String {
        // The extra is in tenths of a degree, and integer division drops the rest: 287 shows "28
        // °C", the default 21 shows "2 °C", and zero or below becomes 310, shown as "31 °C".
        var temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 21)
        if (temperature <= 0) {
            temperature = 310
        }
        return "${temperature / 10} °C"
    }

    private fun getVoltageText(batteryIntent: Intent): String {
        // The value is in millivolts and is shown without a unit; a missing, zero or negative
        // value shows 4500.
        var voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 4500)
        if (voltage <= 0) {
            voltage = 4500
        }
        return voltage.toString()
    }

    private fun getCurrentTime(): String {
        val currentTime: Date = Calendar.getInstance().getTime()
        // 24-hour time in the device's default time zone.
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        return formatter.format(currentTime)
    }

    private fun getChargeTimeText(context: Context, batteryManager: BatteryManager): String {
        // computeChargeTimeRemaining returns milliseconds, or -1 when unknown, which shows the
        // unknown text. Before Android 9 (P), a fixed 10,000 ms is used instead.
        val chargeTimeLeft = 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) batteryManager.computeChargeTimeRemaining()
            else 10000.toLong()
        if (chargeTimeLeft < 0) return context.getString(R.string.status_battery_health_unknown)
        val calendar = Calendar.getInstance()
        // The duration is formatted as 24-hour "HH:mm" in UTC, so 10,000 ms shows "~00:00" in
        // any zone.
        calendar.timeInMillis = chargeTimeLeft
        // Hours are hour-of-day, so a duration wraps at 24 hours: 5,400,000 ms shows "~01:30", and
        // 90,000,000 ms (25 hours) shows "~01:00".
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val timeText = formatter.format(calendar.time)
        return "~$timeText"
    }

    companion object {
        /**
         * Also used in string form as the channel id and group id.
         */
        private const val BATTERY_CHARGE_NOTIFICATION_ID = 802
    }
}
