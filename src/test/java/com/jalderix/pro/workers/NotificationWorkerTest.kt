/*
 * Drives NotificationWorker directly with TestWorkerBuilder and a synchronous executor, so doWork
 * runs inline and its Result can be compared. The input's type picks the path: "default" with an
 * action posts a scheduled notification, "forcedPush" posts the next enabled forced notification,
 * and any other type fails. Both paths read gates from the Flutter shared preferences and from the
 * process importance that setForeground sets; shownText inflates a posted notification's
 * RemoteViews to read its text. schedule is checked separately against a test WorkManager.
 */
package com.jalderix.pro.workers

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.support.AppUtils
import com.jalderix.pro.MainActivity
import com.jalderix.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppUtils.getPrefs(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Builds a fresh worker on each call; the only state carried between calls lives in the
     * preferences and the shadows.
     */
    private fun run(vararg input: Pair<String, String>): Result =
        TestWorkerBuilder.from(app, NotificationWorker::class.java, SynchronousExecutor())
            .setInputData(workDataOf(*input)).build().doWork()

    private fun setForeground(foreground: Boolean) {
        val ownProcess = ActivityManager.RunningAppProcessInfo().apply {
            pkgList = arrayOf(app.packageName)
            // IMPORTANCE_FOREGROUND means the app is visible; IMPORTANCE_FOREGROUND_SERVICE counts
            // as background.
            importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ownProcess))
    }

    private fun shownText(id: Int, view: Int): TextView {
        // single throws unless exactly one active notification has the id.
        val content = notifications.activeNotifications.single { it.id == id }.notification.contentView
        // Applies the RemoteViews to a throwaway parent so its views can be read.
        return content.apply(app, FrameLayout(app)).findViewById(view)
    }

    @Test
    fun scheduleKeepsOneWorkPerActionAndTimeStartingAtItsNextOccurrence() {
        // A test WorkManager with a synchronous executor, so enqueued work is visible at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val hour = TimeUnit.HOURS.toMillis(1)
        // Pairs of offset from now and expected delay: 3 h ahead waits 3 h; 2 h ago waits until
        // the same time tomorrow, 22 h; half an hour ahead is expected to wait 24.5 h.
        for ((offset, delay) in listOf(3 * hour to 3 * hour, -2 * hour to 22 * hour, hour / 2 to 24 * hour + hour / 2)) {
            val at = Calendar.getInstance().apply { timeInMillis += offset }
            val (h, m) = at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE)
            NotificationWorker.schedule(app, h, m, "action.limitStats")
            // Scheduling twice must leave one work under the unique name
            // worker_<action>_<hour>_<minute>.
            NotificationWorker.schedule(app, h, m, "action.limitStats")
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("worker_action.limitStats_${h}_$m").get()
            // Two minutes of slack, because the target is built from hour and minute only and time
            // passes between the calls.
            assertTrue(Math.abs(work.single().initialDelayMillis - delay) < TimeUnit.MINUTES.toMillis(2))
        }
    }

    @Test
    fun scheduledScreenTimeNotificationWaitsForTheFirstStartAndTheBackground() {
        // With flutter.is_first_start absent the worker succeeds without posting.
        prefs.edit().putString("flutter.current_usage", "02h:05m").remove("flutter.is_first_start").commit()
        setForeground(false)
        assertEquals(Result.success(), run("type" to "default", "name" to "n", "action" to "action.limitStats"))
        prefs.edit().putBoolean("flutter.is_first_start", false).commit()
        // An app in the foreground also keeps notification 509 from being posted.
        setForeground(true)
        assertEquals(Result.success(), run("type" to "default", "name" to "n", "action" to "action.limitStats"))
        assertNull(shadowOf(notifications).getNotification(509))

        setForeground(false)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val tenToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
        usage.addEvent("com.a", tenToday, MOVE_TO_FOREGROUND)
        // 40 min of com.a and 25 min of com.b make 65 min, "01h:05m", which is both shown in the
        // notification and stored.
        usage.addEvent("com.a", tenToday + 2_400_000, MOVE_TO_BACKGROUND)
        usage.addEvent("com.b", tenToday + 3_000_000, MOVE_TO_FOREGROUND)
        usage.addEvent("com.b", tenToday + 4_500_000, MOVE_TO_BACKGROUND)
        assertEquals(Result.success(), run("type" to "default", "name" to "n", "action" to "action.limitStats"))
        assertEquals("01h:05m", shownText(509, R.id.details).text)
        assertEquals("01h:05m", prefs.getString("flutter.current_usage", null))
        // The same run also starts a service and writes flutter.over_limits_apps.
        assertNotNull(shadowOf(app).nextStartedService)
        assertTrue(prefs.contains("flutter.over_limits_apps"))
        // An action the worker does not know gives failure.
        assertEquals(Result.failure(), run("type" to "default", "name" to "n", "action" to "action.unknown"))
    }

    @Test
    fun forcedPushWaitsForAUsableScreenAndShowsTheNextEnabledNotification() {
        prefs.edit().remove("flutter.is_first_start").remove("flutter.lastFPNotifId").commit()
        // Before the first start is recorded, forced push retries.
        assertEquals(Result.retry(), run("type" to "forcedPush"))
        // flutter.forced_push_enabled false makes it succeed without posting.
        prefs.edit().putBoolean("flutter.is_first_start", false).putBoolean("flutter.forced_push_enabled", false).commit()
        assertEquals(Result.success(), run("type" to "forcedPush"))
        assertTrue(notifications.activeNotifications.isEmpty())
        prefs.edit().remove("flutter.forced_push_enabled").commit()
        setForeground(true)
        // The worker retries while the app is in the foreground, the display is off or the
        // keyguard is locked.
        assertEquals(Result.retry(), run("type" to "forcedPush"))
        setForeground(false)
        val display = ShadowDisplay.getDefaultDisplay()
        shadowOf(display).setState(Display.STATE_OFF)
        assertEquals(Result.retry(), run("type" to "forcedPush"))
        shadowOf(display).setState(Display.STATE_ON)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        assertEquals(Result.retry(), run("type" to "forcedPush"))
        keyguard.setKeyguardLocked(false)
        assertTrue(notifications.activeNotifications.isEmpty())

        assertEquals(Result.success(), run("type" to "forcedPush"))
        // The first forced push shown is 800, and its id is stored as flutter.lastFPNotifId; later
        // runs depend on it, so their order matters.
        assertEquals(800, prefs.getInt("flutter.lastFPNotifId", 0))
        assertEquals("Important notification!", shownText(800, R.id.sub_title).text)
        // A reminder time in the future makes the next run post 802.
        prefs.edit().putLong("flutter.threatsTimeReminder", System.currentTimeMillis() + 60_000).commit()
        run("type" to "forcedPush")
        assertEquals(802, prefs.getInt("flutter.lastFPNotifId", 0))
        // Turning off important notifications and flagging Telegram as cleanable makes the next
        // run post 809, the Telegram cleaner.
        prefs.edit().putBoolean("flutter.isShowImportantNotifications", false).putBoolean("flutter.scannerCanClean.Telegram", true).commit()
        run("type" to "forcedPush")
        assertEquals(809, prefs.getInt("flutter.lastFPNotifId", 0))
        assertEquals("Telegram cleaner", shownText(809, R.id.sub_title).text)
        // A type the worker does not know gives failure.
        assertEquals(Result.failure(), run("type" to "other"))
    }

    @Test
    fun uniNotificationHasItsOwnChannelAndOpensMainActivityWithItsAction() {
        // Empty details text hides its view; the id doubles as the channel id and the group.
        AppUtils.showUniNotification(app, "action.audio", "Reminders", 777, R.drawable.ic_audio, "Title", "", "Go")
        val notification: Notification = shadowOf(notifications).getNotification(777)
        assertEquals("777", notification.channelId)
        assertEquals("Reminders", notifications.getNotificationChannel("777").name)
        assertEquals("777", notification.group)
        assertEquals("Title", shownText(777, R.id.sub_title).text)
        assertEquals(View.GONE, shownText(777, R.id.details).visibility)
        assertEquals("Go", shownText(777, R.id.action).text)
        // The content intent opens MainActivity with the action, and the notification id as an
        // extra.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("action.audio", opened.action)
        assertEquals(777, opened.getIntExtra("notification_id", 0))
    }
}
