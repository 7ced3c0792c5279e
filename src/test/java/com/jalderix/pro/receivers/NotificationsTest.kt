/*
 * Checks the broadcast receivers ForegroundService registers, by sending platform broadcasts and
 * looking up posted notifications by id. startService runs before each test: it reports the app's
 * process as a foreground service rather than a visible app and creates the service so its
 * receivers are registered. broadcast idles the main looper so each receiver finishes before the
 * checks.
 */
package com.jalderix.pro.receivers

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.jalderix.pro.services.ForegroundService
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The receivers as the running ForegroundService registers them, with the app in the background.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startService() {
        // IMPORTANCE_FOREGROUND_SERVICE is what places the app in the background for these
        // receivers.
        val ownProcess = ActivityManager.RunningAppProcessInfo().apply {
            pkgList = arrayOf(app.packageName)
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ownProcess))
        // Only create is called; the receivers are registered there.
        Robolectric.buildService(ForegroundService::class.java).create()
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun powerConnectedPostsTheBatteryNotificationUnlessTurnedOff() {
        // Sticky battery state that the battery notification reads when power connects.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 300).putExtra("voltage", 4100))
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // flutter.isShowChargeDialog false turns the notification off; true turns it back on.
        prefs.edit().putBoolean("flutter.isShowChargeDialog", false).commit()
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNull(notifications.getNotification(802))
        prefs.edit().putBoolean("flutter.isShowChargeDialog", true).commit()
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNotNull(notifications.getNotification(802))
        // The channel id is the notification id as a string.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("802"))
    }

    @Test
    fun removedPackagePostsTheUninstallNotification() {
        // EXTRA_REPLACING marks an update, not an uninstall, so no notification 200 is posted.
        broadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.updated.app")).putExtra(Intent.EXTRA_REPLACING, true))
        assertNull(notifications.getNotification(200))
        broadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.gone.app")))
        assertNotNull(notifications.getNotification(200))
    }

    @Test
    fun onlyAFreshInstallPostsTheNewAppNotification() {
        // Each package gets its name as label and a chosen firstInstallTime.
        fun install(name: String, installedAt: Long) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                firstInstallTime = installedAt
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name }
            })
        }
        // Installed a minute ago, so it does not count as fresh and no notification 202 is posted.
        install("com.old.app", System.currentTimeMillis() - 60_000)
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.old.app")))
        assertNull(notifications.getNotification(202))
        install("com.new.app", System.currentTimeMillis())
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new.app")))
        assertNotNull(notifications.getNotification(202))
    }

    @Test
    fun closeIntentCancelsItsNotification() {
        app.getSystemService(NotificationManager::class.java).notify(802, Notification())
        // The close intent is a PendingIntent to InternalReceiver carrying the id to cancel.
        InternalReceiver.createCloseNotificationIntent(app, 802).send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(802))
    }
}
