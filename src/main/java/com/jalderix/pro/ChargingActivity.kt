/*
 * Shows a battery status screen whose text fields are filled from BATTERY_CHANGED broadcasts.
 * onCreate binds every view, stamps the start time once and registers batteryReceiver; each
 * broadcast then rewrites the level, health, status, temperature, voltage, technology and
 * remaining-time texts and the icon. batteryLevel is shared state: getBatteryLevelText stores it
 * and updateBatteryIcon reads it, so the level must be read before the icon is redrawn. Every
 * button closes notification 802 and finishes; the stop-apps and settings buttons also log an
 * event and open the main activity with an action string. The receiver is unregistered in
 * onDestroy.
 */
package com.jalderix.pro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.support.Analytics
import app.support.AppUtils
import app.support.Translator
import com.jalderix.pro.receivers.InternalReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ChargingActivity : AppCompatActivity() {
    private lateinit var batteryManager: BatteryManager
    private lateinit var mTextBatteryLevel: TextView
    private lateinit var mTextBatteryHealth: TextView
    private lateinit var mTextBatteryTemp: TextView
    private lateinit var mTextBatteryStatusCharging: TextView
    private lateinit var mTextBatteryVoltage: TextView
    private lateinit var mTextBatteryType: TextView
    private lateinit var mTextTimeStartCharging: TextView
    private lateinit var mTextRemainingCharging: TextView
    private lateinit var mTextRandomApps: TextView
    private lateinit var mIconBatteryLevel: ImageView
    private lateinit var mCloseBtn: ImageView
    private lateinit var mSettingsBtn: ImageView
    private lateinit var mStopAppsBtn: Button
    /**
     * Last level stored by getBatteryLevelText; it stays 0 until the first broadcast is handled.
     */
    private var batteryLevel = 0

    /**
     * Rebuilds every field but the start time on each BATTERY_CHANGED broadcast. That broadcast
     * is sticky, so the latest state arrives as soon as the receiver is registered.
     */
    private val batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Fetched again on each broadcast; only getRemainingChargeTime uses it.
            batteryManager = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            mTextBatteryHealth.text = getBatteryHealthText(intent)
            mTextBatteryStatusCharging.text = getChargingStatusText(intent)
            mTextRemainingCharging.text = getRemainingChargeTime(batteryManager)
            mTextBatteryLevel.text = getBatteryLevelText(intent)
            mTextBatteryTemp.text = getTemperatureText(intent)
            mTextBatteryVoltage.text = getVoltageText(intent)
            mTextBatteryType.text = getTechnologyText(intent)
            // Must run after getBatteryLevelText above, because it reads the batteryLevel that
            // call stores.
            updateBatteryIcon()
            setAppsCountText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charging)
        findViewById<TextView>(R.id.title_text).text = Translator.translate("Battery Status", this)
        mTextBatteryLevel = findViewById(R.id.tv_level_battery)
        mTextBatteryHealth = findViewById(R.id.current_health_battery)
        mTextBatteryTemp = findViewById(R.id.current_temp)
        mTextBatteryStatusCharging = findViewById(R.id.current_status_charging)
        mTextBatteryVoltage = findViewById(R.id.current_voltage)
        mTextBatteryType = findViewById(R.id.current_type)
        mTextTimeStartCharging = findViewById(R.id.current_charging_start)
        // Set once at creation and never touched by the receiver, so it records when this screen
        // opened.
        mTextTimeStartCharging.text = getCurrentTime()
        mTextRemainingCharging = findViewById(R.id.current_remain_charging)
        mIconBatteryLevel = findViewById(R.id.icon_battery_level)
        mCloseBtn = findViewById(R.id.btn_close)
        mStopAppsBtn = findViewById(R.id.btn_stop_apps)
        mSettingsBtn = findViewById(R.id.btn_settings)
        mTextRandomApps = findViewById(R.id.tv_apps_not_optimized)
        // Every view must be bound before this line, because onReceive writes to the lateinit
        // fields and would throw if any were still unset.
        registerReceiver(batteryReceiver, IntentFilter("android.intent.action.BATTERY_CHANGED"))
        mCloseBtn.setOnClickListener { onCloseButtonClick() }
        mStopAppsBtn.text = Translator.translate("Check", this)
        mStopAppsBtn.setOnClickListener { onStopAppsButtonClick() }
        mSettingsBtn.setOnClickListener { onSettingsButtonClick() }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver keeps a reference to
        // the destroyed activity.
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }

    /**
     * The count is the constant 21 formatted into the apps_not_optimized string; it does not
     * depend on the broadcast.
     */
    private fun setAppsCountText() {
        mTextRandomApps.text = getString(R.string.apps_not_optimized, 21)
    }

    private fun updateBatteryIcon() {
        val level = batteryLevel
        // Bands: above 70 is good, 41 through 70 medium, 40 and below bad; for example 70 gives
        // medium and 40 gives bad.
        if (level > 70) {
            mIconBatteryLevel.setImageResource(R.drawable.battery_good)
        } else if (level in 41..70) {
            mIconBatteryLevel.setImageResource(R.drawable.battery_medium)
        } else {
            mIconBatteryLevel.setImageResource(R.drawable.battery_bad)
        }
    }

    /**
     * Formats the current local time as 24-hour hours and minutes, for example 14:05.
     */
    private fun getCurrentTime(): String {
        val date = Calendar.getInstance().time
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(date)
    }

    private fun getBatteryLevelText(intent: Intent): String {
        // Takes the raw level extra, 50 when missing, without dividing by the scale extra, so the
        // percent text assumes a scale of 100.
        batteryLevel = intent.getIntExtra("level", 50)
        return "$batteryLevel%"
    }

    private fun getBatteryHealthText(intent: Intent): String {
        // Overheat and over-voltage share one text; dead, unspecified failure and cold share
        // another; a missing extra (-1) falls to unknown.
        return when (intent.getIntExtra("health", -1)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> getString(R.string.status_battery_health_good)
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> getString(R.string.status_battery_health_over)
            BatteryManager.BATTERY_HEALTH_DEAD -> getString(R.string.status_battery_health_dead)
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> getString(R.string.status_battery_health_over)
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> getString(R.string.status_battery_health_dead)
            BatteryManager.BATTERY_HEALTH_COLD -> getString(R.string.status_battery_health_dead)
            else -> getString(R.string.status_battery_health_unknown)
        }
    }

    private fun getTechnologyText(intent: Intent): String {
        // The safe call followed by toString turns a missing extras bundle or technology key into
        // the text "null".
        return intent.extras?.getString("technology").toString()
    }

    private fun getTemperatureText(intent: Intent): String {
        // Integer division truncates, so 365 shows 36 °C; readings of zero or below are replaced
        // by 310, shown as 31.
        val temperature = intent.getIntExtra("temperature", 21)
        // Temperature is reported in tenths of a degree
        return "${(if (temperature <= 0) 310 else temperature) / 10} \u00b0C"
    }

    private fun getVoltageText(intent: Intent): String {
        // Shown as the bare integer from the extra with no unit; missing or non-positive values
        // become 4500.
        val voltage = intent.getIntExtra("voltage", 4500)
        return (if (voltage > 0) voltage else 4500).toString()
    }

    private fun getChargingStatusText(intent: Intent): String {
        // Only charging, discharging and full get fixed English words; any other status, including
        // a missing extra, shows the unknown string.
        return when (intent.getIntExtra("status", -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGE"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGE"
            BatteryManager.BATTERY_STATUS_FULL -> "FULL"
            else -> getString(R.string.status_battery_health_unknown)
        }
    }

    private fun getRemainingChargeTime(batteryManager: BatteryManager): String {
        // computeChargeTimeRemaining exists only from API 28, and returns -1 when unknown. Older
        // devices use a fixed 10000 ms.
        val remaining = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) batteryManager.computeChargeTimeRemaining() else 10000L
        // A negative value means no estimate is available.
        if (remaining < 0) return getString(R.string.status_battery_health_unknown)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = remaining
        // The millisecond count is formatted as a UTC time of day, so it reads as a duration that
        // wraps at 24 hours: 5400000 ms gives ~01:30 and the 10000 ms fallback gives ~00:00.
        return "~" + SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(calendar.time)
    }

    private fun onCloseButtonClick() {
        // Dismisses notification 802 before leaving the screen, as the other two buttons do.
        InternalReceiver.closeNotification(this, 802)
        finish()
    }

    private fun onStopAppsButtonClick() {
        Analytics.reportEvent("charging dialog, stop button")
        InternalReceiver.closeNotification(this, 802)
        // The action.battery string tells the main activity which screen to open.
        AppUtils.openMainActivity(this, "action.battery")
        finish()
    }

    private fun onSettingsButtonClick() {
        Analytics.reportEvent("charging dialog, settings button")
        InternalReceiver.closeNotification(this, 802)
        // Same flow as the stop-apps button, but with the action.profile string.
        AppUtils.openMainActivity(this, "action.profile")
        finish()
    }
}
