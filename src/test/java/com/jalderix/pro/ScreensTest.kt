/*
 * Exercises the app's dialog-like activities: the charging screen, the install and uninstall
 * dialogs and the usage-access hint. Each is built with Robolectric, its text is read from views
 * and a button is clicked; openedAction then checks that MainActivity was started with the action
 * that button maps to, and the test checks that the screen is finishing and the related
 * notification is gone. The battery state comes from a sticky ACTION_BATTERY_CHANGED broadcast
 * sent before any screen is built.
 */
package com.jalderix.pro

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.usagestats.UsageStatsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * A package with a label and no install time, enough for the dialogs to look up its name.
     */
    private fun installOtherApp() {
        val info = PackageInfo().apply {
            packageName = "com.other.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.other.app"; nonLocalizedLabel = "Other App" }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * Takes the next started activity, checks that it is MainActivity and returns its action; null
     * means no action was set.
     */
    private fun openedAction(): String? {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return intent.action
    }

    @Test
    fun chargingScreenShowsTheBatteryAndItsButtonsLeadOn() {
        // Sticky, so the screen gets it at once when it registers for battery changes; temperature
        // is in tenths of a degree, 287 shown as 28 °C.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", 80).putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("temperature", 287)
            .putExtra("voltage", 4200).putExtra("technology", "Li-ion"))
        val zone = TimeZone.getDefault()
        // A zone with a non-zero offset: "~00:30" for 1 800 000 ms holds only if the remaining
        // time is formatted as a duration, not as a clock time in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"))
        try {
            // -1 is what BatteryManager gives for an unknown charge time, shown as "Unknown".
            for ((left, shown) in listOf(1_800_000L to "~00:30", -1L to "Unknown")) {
                shadowOf(app.getSystemService(BatteryManager::class.java)).setChargeTimeRemaining(left)
                val screen = Robolectric.buildActivity(ChargingActivity::class.java).setup()
                assertEquals(shown, screen.get().findViewById<TextView>(R.id.current_remain_charging).text)
                screen.destroy()
                // Destroying the screen must unregister its battery receiver.
                assertFalse(shadowOf(app).hasReceiverForIntent(Intent(Intent.ACTION_BATTERY_CHANGED)))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
        // Close finishes without opening anything; the other two open MainActivity with their
        // actions. Each button cancels notification 802.
        val actions = listOf(R.id.btn_close to null, R.id.btn_stop_apps to "action.battery", R.id.btn_settings to "action.profile")
        for ((button, action) in actions) {
            // Reposted each round because every click cancels it.
            notifications.notify(802, Notification())
            val activity = Robolectric.buildActivity(ChargingActivity::class.java).setup().get()
            assertEquals("80%", activity.findViewById<TextView>(R.id.tv_level_battery).text)
            assertEquals("Good", activity.findViewById<TextView>(R.id.current_health_battery).text)
            assertEquals("CHARGE", activity.findViewById<TextView>(R.id.current_status_charging).text)
            assertEquals("28 \u00b0C", activity.findViewById<TextView>(R.id.current_temp).text)
            assertEquals("Li-ion", activity.findViewById<TextView>(R.id.current_type).text)
            assertEquals("21 apps are not optimized", activity.findViewById<TextView>(R.id.tv_apps_not_optimized).text)
            // Level 80 picks the battery_good drawable.
            assertEquals(R.drawable.battery_good, shadowOf(activity.findViewById<ImageView>(R.id.icon_battery_level).drawable).createdFromResId)
            activity.findViewById<android.view.View>(button).performClick()
            assertTrue(activity.isFinishing)
            assertNull(shadowOf(notifications).getNotification(802))
            if (action == null) assertNull(shadowOf(app).nextStartedActivity) else assertEquals(action, openedAction())
        }
    }

    @Test
    fun installDialogShowsTheInstalledAppAndFinishesWithoutOne() {
        installOtherApp()
        val intent = Intent(app, InstallActivity::class.java).putExtra("package_name", "com.other.app")
        val activity = Robolectric.buildActivity(InstallActivity::class.java, intent).setup().get()
        assertEquals("Other App", activity.findViewById<TextView>(2131361945).text)
        activity.findViewById<Button>(2131362010).performClick()
        // The dialog's button opens MainActivity with action.suspicious_apps.
        assertEquals("action.suspicious_apps", openedAction())
        // Without the package_name extra the dialog finishes at once.
        assertTrue(Robolectric.buildActivity(InstallActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun uninstallDialogNamesTheAppAndItsButtonsLeadOn() {
        installOtherApp()
        val intent = Intent(app, UninstallActivity::class.java).putExtra("package_name", "com.other.app")
        // Close is last and only finishes; notification 200 is checked only for the buttons that
        // open MainActivity.
        for ((button, action) in listOf(R.id.cleanButton to "action.junkFiles", R.id.settingsButton to "action.profile", R.id.closeButton to null)) {
            notifications.notify(200, Notification())
            val activity = Robolectric.buildActivity(UninstallActivity::class.java, intent).setup().get()
            // The app name comes from the installed label.
            assertEquals("Files left by Other App may still take up space. Clean them up?", activity.findViewById<TextView>(R.id.descriptionText).text.toString())
            activity.findViewById<android.view.View>(button).performClick()
            assertTrue(activity.isFinishing)
            if (action == null) {
                assertNull(shadowOf(app).nextStartedActivity)
            } else {
                assertEquals(action, openedAction())
                assertNull(shadowOf(notifications).getNotification(200))
            }
        }
    }

    @Test
    fun usageAccessRequestOpensSettingsAndTheHintOnlyWithoutAccess() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Usage access denied.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        UsageStatsHelper.requestUsageAccess(app)
        // Without access two activities start, first the SettingsHelperActivity hint, then the
        // usage access settings screen.
        val hint = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(SettingsHelperActivity::class.java.name, hint.component!!.className)
        val helper = Robolectric.buildActivity(SettingsHelperActivity::class.java, hint).setup().get()
        val text = helper.findViewById<TextView>(R.id.hintText)
        assertEquals("Find this app in the list and allow usage access", text.text)
        // Tapping the hint closes it.
        text.performClick()
        assertTrue(helper.isFinishing)

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        UsageStatsHelper.requestUsageAccess(app)
        // With access granted nothing is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
