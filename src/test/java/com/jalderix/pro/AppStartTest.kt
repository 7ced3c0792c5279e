/*
 * Checks what the app does on start and in its long-running parts: the launcher activity,
 * Application.onCreate, the boot broadcast and ForegroundService. Each test reads the results
 * through Robolectric shadows: started services, unique WorkManager work, the foreground
 * notification, registered receivers, the scheduled alarm and reported metrics events. Screen time
 * flows from usage events through onCreate into flutter.current_usage, and from there into the
 * service's notification text.
 */
package com.jalderix.pro

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalderix.pro.receivers.InternalReceiver
import com.jalderix.pro.receivers.LimitAlarmReceiver
import com.jalderix.pro.services.ForegroundService
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Also the app's start command (see README): prints what started.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartsItsServiceWorkAndLauncherActivity() {
        // Resolved from the manifest, so its action is the launcher one printed below.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Starting the app and its activity queues ForegroundService as the next started service.
        val service = shadowOf(app).nextStartedService
        // The unique work worker_forcedPush must be enqueued exactly once; single() fails on none
        // or on duplicates.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("worker_forcedPush").get()
        println("Application: ${app.javaClass.name}")
        println("Activity: ${activity.javaClass.name} (${launch.action})")
        println("Service: ${service.component?.className}")
        work.forEach { println("Work: ${it.tags} ${it.state}") }
        assertEquals(App::class.java, app.javaClass)
        assertEquals(ForegroundService::class.java.name, service.component!!.className)
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun startStoresTodaysScreenTimeThatTheServiceNotificationShows() {
        // Usage access is granted first, since without it nothing is stored.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val tenToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.a", tenToday, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // 6 300 000 ms is 105 minutes, formatted as "01h:45m".
        usage.addEvent("com.a", tenToday + 6_300_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().remove("flutter.current_usage").commit()
        shadowOf(app).clearStartedServices()
        // Calling onCreate again runs the app start with the events above in place.
        app.onCreate()
        assertEquals("01h:45m", prefs.getString("flutter.current_usage", null))
        val started = shadowOf(app).nextStartedService
        // The service is built from the exact intent onCreate started, and its foreground
        // notification text comes from the stored value.
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("01h:45m", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
    }

    @Test
    fun notificationIntentOpensMainActivityThatClosesItAndReportsTheEvent() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Posted with id 802 so the activity's cancel can be observed.
        manager.notify(802, android.app.Notification())
        // The extras carry the id to cancel and the event name to report; the activity opened from
        // the pending intent does both.
        val pending = InternalReceiver.createActivityIntent(app, "action.battery", InternalReceiver.buildExtras(802, "battery notification opened"))
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(pending).savedIntent).setup()
        assertNull(shadowOf(manager).getNotification(802))
        // The reported event is the given name followed by a space and more text, so only the
        // prefix is checked.
        assertTrue(YandexMetrica.getReportedEvents().any { it.startsWith("battery notification opened ") })
    }

    @Test
    fun bootStartsTheService() {
        shadowOf(app).clearStartedServices()
        // An implicit ACTION_BOOT_COMPLETED; the receiver handling it starts ForegroundService
        // once the looper runs.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun serviceRunsInForegroundWithItsReceiversAndLimitAlarm() {
        // Stored text that the service shows as is in its notification.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.current_usage", "01h:30m").commit()
        val controller = Robolectric.buildService(ForegroundService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("01h:30m", notification.extras.getString("android.text"))
        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.simpleName to it.intentFilter }
        assertTrue(receivers.any { it.first == "PowerConnectedReceiver" && it.second.hasAction(Intent.ACTION_POWER_CONNECTED) })
        // The uninstall receiver needs the package data scheme, since package broadcasts carry
        // package: URIs.
        assertTrue(receivers.any { it.first == "UninstallReceiver" && it.second.hasAction(Intent.ACTION_PACKAGE_FULLY_REMOVED) && it.second.hasDataScheme("package") })
        assertTrue(receivers.any { it.first == "PackageAddedReceiver" && it.second.hasAction(Intent.ACTION_PACKAGE_ADDED) })
        // A repeating alarm every fifteen minutes targets LimitAlarmReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertNotNull(alarm)
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm!!.interval)
        assertEquals(LimitAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Destroying the service unregisters its receivers.
        controller.destroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.simpleName == "PowerConnectedReceiver" })
    }
}
