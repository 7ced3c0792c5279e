/*
 * Drives the usage statistics code against Robolectric's shadow UsageStatsManager, PackageManager
 * and AppOps: events are added to the shadow, then the helpers are called and their result maps,
 * the stored Flutter preferences and the started services or notifications are checked. useApps
 * lays down one fixed event pattern whose totals (90 s and two launches for com.a, two
 * notifications each for com.a and com.b) several tests reuse, either at a fixed epoch start or at
 * todayBase for the helpers that only look at today. Limit entries are stored as PREFIX plus
 * AppUtils.encodeStringList, and stored reads them back the same way.
 */
package app.usagestats

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.support.AppUtils
import com.jalderix.pro.receivers.InternalReceiver
import com.jalderix.pro.receivers.LimitAlarmReceiver
import com.jalderix.pro.services.ForegroundService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UsageStatsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system UsageStatsManager; every addEvent here is what the code under test
     * later queries.
     */
    private val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    private val prefs = AppUtils.getPrefs(app)
    /**
     * One day in milliseconds, used to step chart dates and ranges.
     */
    private val day = 86_400_000L

    /** The start of today's windows as the code computes them: hour, minute, second and millisecond set to 0. */
    private val todayStart = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    /** A time today, before now, with room for a few minutes of events after it. */
    private val todayBase = todayStart + (System.currentTimeMillis() - todayStart) / 3

    private fun install(name: String, label: String) {
        // A 100-byte file becomes the package's publicSourceDir, which is where the expected size
        // of 100 comes from; firstInstallTime 1234 is likewise read back as installTime.
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(100)); deleteOnExit() }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            firstInstallTime = 1234L
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; publicSourceDir = apk.path }
        })
    }

    /**
     * Uses 90 s of com.a (two launches, a notification (type 12) inside the first, a foreground
     * service start (type 19) inside the second, a notification last) and only notifications of com.b.
     */
    private fun useApps(base: Long) {
        // The foreground at 1 s is followed by another at 2 s with no background between, so the
        // counted session runs from 2 s to 62 s (60 s); 100 s to 130 s adds 30 s, giving the 90 s
        // total.
        usage.addEvent("com.a", base + 1_000, MOVE_TO_FOREGROUND)
        usage.addEvent("com.a", base + 2_000, MOVE_TO_FOREGROUND)
        usage.addEvent("com.a", base + 30_000, 12)
        usage.addEvent("com.a", base + 62_000, MOVE_TO_BACKGROUND)
        usage.addEvent("com.a", base + 100_000, MOVE_TO_FOREGROUND)
        usage.addEvent("com.a", base + 110_000, 19)
        usage.addEvent("com.a", base + 130_000, MOVE_TO_BACKGROUND)
        usage.addEvent("com.a", base + 140_000, 12)
        usage.addEvent("com.b", base + 3_000, 12)
        usage.addEvent("com.b", base + 4_000, 12)
    }

    @Test
    fun usageStatsPairAdjacentEventsPerPackageAndLeaveOutPackagesWithoutTime() {
        install("com.a", "App A")
        val start = 1_700_000_000_000L
        useApps(start)
        // Two days from a fixed epoch time, so the chart holds three daily entries, start, start +
        // day and start + 2 * day, with both ends included.
        val stats = UsageStatsHelper.getUsageStats(start, start + 2 * day, app)
        val listed = stats["listStats"] as List<*>
        // com.b has only notifications and no foreground time, so it is left out and single()
        // holds.
        val a = listed.single() as Map<*, *>
        assertEquals("com.a", a["packageName"])
        assertEquals(90_000L, a["timeInForeground"])
        // Three MOVE_TO_FOREGROUND events give a launchCount of 2, matching the two
        // foreground-to-background pairs.
        assertEquals(2, a["launchCount"])
        assertEquals(2, a["notifyCount"])
        assertEquals("App A", a["appName"])
        assertEquals(100L, a["size"])
        assertEquals(1234L, a["installTime"])
        assertTrue((a["icon"] as ByteArray).isNotEmpty())
        assertEquals(90_000L, stats["allTime"])
        val charts = stats["listCharts"] as List<*>
        assertEquals(listOf(start, start + day, start + 2 * day), charts.map { (it as Map<*, *>)["date"] })
        // The chart field named minutes holds milliseconds: all 90 000 ms fall on the first day.
        assertEquals(listOf(90_000L, 0L, 0L), charts.map { (it as Map<*, *>)["minutes"] })
    }

    @Test
    fun reportsCoverAllPackagesHourlyOrOnePackageDailyHourlyAndBySession() {
        install("com.a", "App A")
        install("com.b", "App B")
        val start = 1_700_000_000_000L
        useApps(start)
        // 20 minutes of com.b across the end of the first hour
        usage.addEvent("com.b", start + 3_000_000, MOVE_TO_FOREGROUND)
        usage.addEvent("com.b", start + 4_200_000, MOVE_TO_BACKGROUND)
        // The buckets run from start, not from clock hours, so com.b's 3 000 000 to 4 200 000 ms
        // splits at 3 600 000 into 600 000 per hour; the first hour also holds com.a's 90 000,
        // giving 690 000, and allTime is 1 290 000.
        val report = HourlyUsage.buildReport(start, start + 3 * 3_600_000L, app)
        assertEquals(setOf("com.a", "com.b"), (report["listStats"] as List<*>).map { (it as Map<*, *>)["packageName"] }.toSet())
        assertEquals(1_290_000L, report["allTime"])
        assertEquals(listOf(690_000L, 600_000L, 0L), (report["listCharts"] as List<*>).map { (it as Map<*, *>)["minutes"] })

        // For one package over one day: com.b's 1 200 000 ms of use, its two notifications, and
        // two chart entries, start and start + day.
        val daily = DailyUsageStats.getDailyStats(start, start + day, app, "com.b")
        assertEquals(1_200_000L, daily["allTime"])
        assertEquals(2, daily["notifyCount"])
        assertEquals(listOf(1_200_000L, 0L), (daily["listCharts"] as List<*>).map { (it as Map<*, *>)["minutes"] })
        assertEquals(90_000L, DailyUsageStats.getDailyStats(start, start + day, app, "com.a")["allTime"])

        // Sessions use the same pairing: the first starts at the 2 s foreground, not the 1 s one,
        // and its date equals its start time.
        val sessions = DailyUsage.getSessions(app, "com.a", start, start + day)
        assertEquals(listOf(60_000L, 30_000L), sessions.map { it["time"] })
        assertEquals(start + 2_000, sessions[0]["startEvent"])
        assertEquals(start + 62_000, sessions[0]["endEvent"])
        assertEquals(start + 2_000, sessions[0]["date"])
        // getDailyUsage groups sessions by day under the day's start time as a string; a half-day
        // range still yields the one key start.toString().
        assertEquals(sessions, DailyUsage.getDailyUsage(app, "com.a", start, start + day / 2)[start.toString()])

        // The today helpers compute their own window from the start of today, so the same pattern
        // is replayed at todayBase.
        useApps(todayBase)
        val today = HourlyUsageStats.getTodayStats(app, "com.a")
        assertEquals(90_000L, today["allTime"])
        assertEquals(2, today["launchCount"])
        assertEquals(2, today["notifyCount"])
        assertEquals(listOf(60_000L, 30_000L), DailyUsage.getTodaySessions(app, "com.a").map { it["time"] })
    }

    private fun storeLimits(vararg entries: String) {
        // Stored under flutter.limitStats in the form the limit code reads; each entry is
        // label@limit in ms@package.
        prefs.edit().putString("flutter.limitStats", PREFIX + AppUtils.encodeStringList(entries.toList())).commit()
    }

    /**
     * Drops PREFIX and decodes; a missing key gives an empty string, which substring then rejects.
     */
    private fun stored(key: String) = AppUtils.decodeStringList(prefs.getString(key, "")!!.substring(PREFIX.length))

    @Test
    fun limitAlarmStoresTheAppsOverTheirLimitAndNotifies() {
        ShadowLog.clear()
        useApps(todayBase)
        usage.addEvent("com.c", todayBase, MOVE_TO_FOREGROUND)
        usage.addEvent("com.c", todayBase + 10_000, MOVE_TO_BACKGROUND)
        // com.a has 90 s today against a 60 s limit and is stored as over; com.c has 10 s, under
        // its 60 s entry, and its 0 entry is not reported either; "broken" lacks the @ fields.
        storeLimits("A@60000@com.a", "C@0@com.c", "broken", "C@60000@com.c")
        // Sent explicitly to LimitAlarmReceiver; idling the main looper lets onReceive and its
        // posted work finish before the checks.
        app.sendBroadcast(Intent(app, LimitAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("A@60000@com.a"), stored("flutter.over_limits_apps"))
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(510))
        // The malformed entry is logged under the ErrorReporter tag with an
        // IndexOutOfBoundsException while the other entries are still processed.
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").any { it.throwable is IndexOutOfBoundsException })
    }

    @Test
    fun addTimeLimitGivesFiveMinutesMoreThanTodaysUse() {
        useApps(todayBase)
        storeLimits("A@60000@com.a")
        val notifications = app.getSystemService(NotificationManager::class.java)
        // A notification with id 500, which the addTimeLimit action is expected to cancel.
        notifications.notify(500, Notification())
        // createBroadcastIntent returns a PendingIntent; send delivers action.addTimeLimit with
        // the package name to InternalReceiver.
        InternalReceiver.createBroadcastIntent(app, "action.addTimeLimit", "com.a").send()
        shadowOf(Looper.getMainLooper()).idle()
        // The new limit is today's use plus five minutes, 90 000 + 300 000 = 390 000 ms, and the
        // over-limit list is rewritten empty.
        assertEquals(listOf("A@390000@com.a"), stored("flutter.limitStats"))
        assertEquals(emptyList<String>(), stored("flutter.over_limits_apps"))
        assertNull(shadowOf(notifications).getNotification(500))
    }

    @Test
    fun currentUsageIsStoredOnlyWithAccessAndTheServiceStartsEitherWay() {
        // Events at 10:00 for 5 430 000 ms (90.5 min) and at 00:20 for 600 000 ms (10 min) add up
        // to 100.5 min, stored as "01h:40m" with the seconds dropped.
        val tenToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
        usage.addEvent("com.a", tenToday, MOVE_TO_FOREGROUND)
        usage.addEvent("com.a", tenToday + 5_430_000, MOVE_TO_BACKGROUND)
        val twentyPastMidnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 20) }.timeInMillis
        usage.addEvent("com.a", twentyPastMidnight, MOVE_TO_FOREGROUND)
        usage.addEvent("com.a", twentyPastMidnight + 600_000, MOVE_TO_BACKGROUND)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        prefs.edit().remove("flutter.current_usage").commit()
        // Without usage access nothing is written and the key stays absent; with access the total
        // is written; ForegroundService is started in both cases.
        for ((mode, expected) in listOf(AppOpsManager.MODE_IGNORED to null, AppOpsManager.MODE_ALLOWED to "01h:40m")) {
            appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)
            // Clears earlier starts so nextStartedService shows the start this call caused.
            shadowOf(app).clearStartedServices()
            UsageStatsHelper.updateCurrentUsage(app)
            assertEquals(expected, prefs.getString("flutter.current_usage", null))
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun stringListsRoundTripAndDurationsFormat() {
        assertArrayEquals(arrayOf("a@1@b", "ü"), AppUtils.decodeStringList(AppUtils.encodeStringList(listOf("a@1@b", "ü"))).toTypedArray())
        // 3 723 000 ms is 1 h 2 m 3 s; 59 999 ms rounds down to 59 s and a zero hour part is left
        // out.
        assertEquals("1h:2m:3s", AppUtils.formatDuration(3_723_000))
        assertEquals("0m:59s", AppUtils.formatDuration(59_999))
    }

    private companion object {
        /**
         * Must match the prefix the code under test writes before encoded lists, since stored
         * strips exactly its length.
         */
        const val PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
    }
}
