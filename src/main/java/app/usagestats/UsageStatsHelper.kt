/*
 * Turns Android usage events into per-package and per-day summaries, looks up app labels, sizes,
 * icons and install times, and handles the usage-access permission flow. Each aggregation reads
 * the event stream and keeps every package's foreground and background events in the order they
 * arrive. It then credits foreground time to each foreground event that is immediately followed by
 * a background event. getUsageStats and its per-day helper read the shared manager, which
 * setUsageStatsManager must supply first, while getForegroundTime fetches its own.
 * updateCurrentUsage totals today's foreground time, stores it as hours-and-minutes text in
 * preferences, and starts the foreground service on each of its paths.
 */
package app.usagestats

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import app.support.AppUtils
import reporting.ErrorReporter
import com.safedk.android.utils.Logger
import com.jalderix.pro.SettingsHelperActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import java.util.Calendar

class UsageStatsHelper {

    companion object {

        /**
         * Shared by getUsageStats and aggregateUsage; because it is lateinit, reading it before
         * setUsageStatsManager runs throws UninitializedPropertyAccessException.
         */
        lateinit var mUsageStatsManager: UsageStatsManager

        fun getUsageStatsManager(): UsageStatsManager {
            return mUsageStatsManager
        }

        fun setUsageStatsManager(usageStatsManager: UsageStatsManager) {
            mUsageStatsManager = usageStatsManager
        }

        /**
         * Returns a map keyed "listStats", "allTime", "listCharts", "launchCount" and
         * "notifyCount". The totals add up only packages that have nonzero foreground time and
         * whose detail lookups succeed, so they match the rows in listStats; listCharts comes from
         * separate queries, one per day step.
         */
        fun getUsageStats(start: Long, end: Long, context: Context): HashMap<String, Any> {
            val listStats = ArrayList<HashMap<String, Any>>()
            var launchCount: Int
            var notifyCount: Int
            val result = HashMap<String, Any>()
            val packageMap = HashMap<String, PackageUsage>()
            val eventMap = HashMap<String, ArrayList<UsageEvents.Event>>()
            // Reads the shared manager, so setUsageStatsManager must have been called first.
            val events: UsageEvents = mUsageStatsManager.queryEvents(start, end)
            while (events.hasNextEvent()) {
                val event = UsageEvents.Event()
                events.getNextEvent(event)
                // Only foreground, background and type 12 (notification) events are kept. Each
                // package's list keeps the order in which queryEvents returns them.
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                        || event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND
                        || event.eventType == 12) {
                    val key = event.packageName
                    // The first kept event of a package creates both its counters and its list, so
                    // packageMap and eventMap hold the same keys.
                    if (packageMap[key] == null) {
                        packageMap[key] = PackageUsage(key)
                        eventMap[key] = ArrayList()
                    }
                    // Notifications are counted here and kept out of the list, so each one counts
                    // and none splits a foreground-background pair.
                    if (event.eventType == 12) packageMap[key]!!.notifyCount += 1
                    else eventMap[key]!!.add(event)
                }
            }

// iterate through each event map of each package
            launchCount = 0
            notifyCount = 0
            // Example: events F@1000, B@4000, F@5000, F@6000, B@9000 give the pairs 1000 to 4000
            // and 6000 to 9000, so 6000 ms and two launches; F@5000 is followed by another
            // foreground event and earns nothing.
            for ((key, classEvents) in eventMap) {
                // A package with a single event forms no pair, so its time and launches stay zero.
                if (classEvents.size > 1) {
                    for (i in 0 until classEvents.size - 1) {
                        val eventCurrent = classEvents[i]
                        val eventNext = classEvents[i + 1]
                        if (eventCurrent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && eventNext.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            // Event timestamps are epoch milliseconds, so diff and
                            // timeInForeground are in milliseconds.
                            val diff = eventNext.timeStamp - eventCurrent.timeStamp
                            packageMap[eventCurrent.packageName]!!.timeInForeground += diff
                            packageMap[eventCurrent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }
            var allTimes: Long = 0

            for (entry in packageMap) {
                // Any exception from the detail lookups below skips the package before it is added
                // to the list or counted in the totals; getInstallTime, for one, throws for a
                // package that is not found.
                try {
                    // A package with zero foreground time is dropped from both the list and the
                    // totals, even if it had notifications.
                    if (entry.value.timeInForeground != 0L) {
                        val packageInfo: HashMap<String, Any> = HashMap()
                        packageInfo["packageName"] = entry.value.packageName
                        packageInfo["launchCount"] = entry.value.launchCount
                        packageInfo["notifyCount"] = entry.value.notifyCount
                        packageInfo["timeInForeground"] = entry.value.timeInForeground
                        packageInfo["appName"] = getAppName(entry.value.packageName, context)

                        packageInfo["size"] = getAppSize(entry.value.packageName, context)
                        packageInfo["icon"] = getAppIcon(entry.value.packageName, context)
                        packageInfo["installTime"] = getInstallTime(entry.value.packageName, context)
                        listStats.add(packageInfo)

                        // Totals are summed only after the row is added, so a row and its share of
                        // the totals are always included together.
                        allTimes += entry.value.timeInForeground
                        launchCount += entry.value.launchCount
                        notifyCount += entry.value.notifyCount
                    }
                } catch (e: Exception) {
                    continue
                }
            }

            // Built independently of the per-package pass above; each chart point runs its own
            // event query.
            val listCharts = buildDailyCharts(start, end, context)
            result["listStats"] = listStats
            result["allTime"] = allTimes
            result["listCharts"] = listCharts
            result["launchCount"] = launchCount
            result["notifyCount"] = notifyCount
            return result
        }

        /**
         * Emits one point per 86,400,000 ms (one day) step from start up to end, so start 0 and
         * end 172,800,000 give points at 0, 86,400,000 and 172,800,000; an end below start gives
         * an empty list.
         */
        private fun buildDailyCharts(start: Long, end: Long, context: Context): List<HashMap<String, Any>> {
            val listCharts = ArrayList<HashMap<String, Any>>()
            // Build daily data points
            for (day in start..end step 86400000L) {
                val chartPoint = HashMap<String, Any>()
                // The query end lies one millisecond past the next point's date, so each window
                // reaches one millisecond into the following step.
                val usage = aggregateUsage(day, day + 86400001, context)

                chartPoint["date"] = day
                chartPoint["minutes"] = usage["minutes"] ?: 0L
                chartPoint["count"] = usage["count"] ?: 0L
                chartPoint["notify"] = usage["notify"] ?: 0L

                listCharts.add(chartPoint)
            }
            return listCharts
        }

        /**
         * Repeats the pairing of getUsageStats for one window but returns only Long totals. The
         * "minutes" entry holds the summed millisecond differences. Like getUsageStats, it leaves
         * out packages with zero foreground time, together with their notifications.
         */
        private fun aggregateUsage(start: Long, end: Long, context: Context): HashMap<String, Long> {
            val result = HashMap<String, Long>()
            val packageMap = HashMap<String, PackageUsage>()
            val eventMap = HashMap<String, ArrayList<UsageEvents.Event>>()

            val events: UsageEvents = mUsageStatsManager.queryEvents(start, end)
            while (events.hasNextEvent()) {
                val event = UsageEvents.Event()
                events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                        || event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND
                        || event.eventType == 12) {
                    val key = event.packageName
                    if (packageMap[key] == null) {
                        packageMap[key] = PackageUsage(key)
                        eventMap[key] = ArrayList()
                    }
                    if (event.eventType == 12) packageMap[key]!!.notifyCount += 1
                    else eventMap[key]!!.add(event)
                }
            }

// iterate through each event map of each package
            for ((_, classEvents) in eventMap) {
                if (classEvents.size > 1) {
                    for (i in 0 until classEvents.size - 1) {
                        val eventCurrent = classEvents[i]
                        val eventNext = classEvents[i + 1]
                        if (eventCurrent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && eventNext.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            val diff = eventNext.timeStamp - eventCurrent.timeStamp
                            packageMap[eventCurrent.packageName]!!.timeInForeground += diff
                            packageMap[eventCurrent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }
            var allTimes: Long = 0
            // Kept as Long so the result map can hold all three totals under one value type.
            var allLaunchCount: Long = 0
            var allNotifyCount: Long = 0
            for (entry in packageMap) {
                try {
                    if (entry.value.timeInForeground != 0L) {
                        allTimes += entry.value.timeInForeground
                        allLaunchCount += entry.value.launchCount
                        allNotifyCount += entry.value.notifyCount
                    }
                } catch (e: Exception) {
                    continue
                }
            }

            result["minutes"] = allTimes
            result["count"] = allLaunchCount
            result["notify"] = allNotifyCount
            return result
        }

        /**
         * Sums foreground milliseconds across packages without notification events. It gets its
         * own manager from context, so mUsageStatsManager need not be set.
         */
        private fun getForegroundTime(start: Long, end: Long, context: Context): Long {
            val packageMap = HashMap<String, PackageUsage>()
            val eventMap = HashMap<String, ArrayList<UsageEvents.Event>>()
            val usageStatsManager: UsageStatsManager = context.getSystemService("usagestats") as UsageStatsManager

// get all usage event lists from the system
            val events: UsageEvents = usageStatsManager.queryEvents(start, end)
            while (events.hasNextEvent()) {
                val event = UsageEvents.Event()
                events.getNextEvent(event)
                // Notification events are not read here, so pairs come from foreground and
                // background events alone and no launch count is kept.
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                        || event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    val key: String = event.packageName
                    if (packageMap[key] == null) {
                        packageMap[key] = PackageUsage(key)
                        eventMap[key] = ArrayList()
                    }
                    eventMap[key]!!.add(event)
                }
            }

// iterate through each event map of each package
            for ((key, classEvents) in eventMap) {
                if (classEvents.size > 1) {
                    for (i in 0 until classEvents.size - 1) {
                        val eventCurrent = classEvents[i]
                        val eventNext = classEvents[i + 1]
                        if (eventCurrent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && eventNext.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            val diff: Long = eventNext.timeStamp - eventCurrent.timeStamp
                            packageMap[eventCurrent.packageName]!!.timeInForeground += diff
                        }
                    }
                }
            }

// iterate through each package stats
            var totalUsage: Long = 0
            // Packages without a pair add zero, so no filter on foreground time is needed.
            for ((_, packageUsage) in packageMap) {
                try {
                    totalUsage += packageUsage.timeInForeground
                } catch (e: Exception) {
                    continue
                }
            }
            return totalUsage
        }

        /**
         * Returns the package's label, or "(unknown)" when the package manager does not find it;
         * the lookup error is swallowed.
         */
        fun getAppName(packageApp: String, context: Context): String {
            val pm = context.packageManager
            var appInfo: ApplicationInfo? = null
            try {
                appInfo = pm.getApplicationInfo(packageApp, 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }
            val applicationName = (if (appInfo != null) pm.getApplicationLabel(appInfo) else "(unknown)") as String
            return applicationName
        }

        /**
         * Returns firstInstallTime in epoch milliseconds; an unknown package propagates
         * NameNotFoundException to the caller.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        fun getInstallTime(packageApp: String, context: Context): Long {
            val pm = context.packageManager
            return pm.getPackageInfo(packageApp, 0).firstInstallTime
        }

        /**
         * Returns the length in bytes of the file at the package's publicSourceDir, boxed as Any.
         */
        fun getAppSize(packageName: String, context: Context): Any {
            val pm = context.packageManager
            var appInfo: ApplicationInfo? = null
            try {
                appInfo = pm.getApplicationInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }
            val sourceDir = if (appInfo != null) appInfo.publicSourceDir else null
            return File(sourceDir).length()
        }

        /**
         * Loads the package's icon, draws it into a 50x50 bitmap and returns the PNG bytes. If
         * drawing or encoding throws, the result is an empty string instead of bytes, so callers
         * must accept either type.
         */
        fun getAppIcon(packageName: String, context: Context): Any {
            var bitmapByteArray: Serializable? = null
            val pm = context.packageManager
            var appInfoI: ApplicationInfo? = null
            try {
                appInfoI = pm.getApplicationInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
            }

            if (appInfoI != null) {
                bitmapByteArray = ""
                try {
                    val drawable = appInfoI.loadIcon(context.packageManager)
                    val bitmapImage = drawableToBitmap(drawable)
                    val tempByteArray = ByteArrayOutputStream()
                    bitmapImage.compress(Bitmap.CompressFormat.PNG, 30, tempByteArray)
                    // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
                    // still returns the encoded bytes.
                    tempByteArray.close()
                    bitmapByteArray = tempByteArray.toByteArray()
                } catch (e: Exception) {
                }
            }
            return bitmapByteArray!!
        }

        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // Fixed 50x50 bitmap regardless of the drawable's intrinsic size
            val bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Setting the bounds to the canvas size scales the drawable to fill all 50x50 pixels.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * Does nothing once access is granted. Otherwise it opens the system usage-access settings
         * and then SettingsHelperActivity, each with FLAG_ACTIVITY_NEW_TASK, which Android
         * requires when the context is not an activity.
         */
        fun requestUsageAccess(context: Context) {
            if (!hasUsageAccess(context)) {
                startActivityLogged(context, Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })

                startActivityLogged(context, Intent(context, SettingsHelperActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                })
            }
        }

        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }

        /**
         * True only for MODE_ALLOWED for this app's uid and package; MODE_DEFAULT, MODE_IGNORED
         * and any other mode count as no access.
         */
        fun hasUsageAccess(context: Context): Boolean {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            val mode = appOpsManager!!.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        }

        fun updateCurrentUsage(applicationContext: Context) {


            // Without usage access it only starts the foreground service and leaves the stored
            // text unchanged.
            if (!hasUsageAccess(applicationContext)) {
                AppUtils
                        .startForegroundService(applicationContext)
                return
            }
            val cal = Calendar.getInstance()
            // Sets today at midnight local time.
            cal[cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], 0, 0] = 0
            cal[Calendar.MILLISECOND] = 0

            val startTime = cal.timeInMillis
            // The window covers the whole day.
            val endTime = startTime + 86400000
            try {
                // getForegroundTime reads its own manager, so this path does not depend on
                // setUsageStatsManager.
                val totalTime = getForegroundTime(startTime, endTime, applicationContext)


                // Example: 5,430,000 ms gives h = 1 and m = 90 % 60 = 30, written as "01h:30m";
                // values of 10 or more are written without padding.
                val h = totalTime / 3600000
                val m = totalTime / 60000 % 60

                val view = StringBuilder()
                view.append(if (h < 10) "0" + h.toInt() else h.toInt())
                view.append("h:")
                view.append(if (m < 10) "0" + m.toInt() else m.toInt())
                view.append("m")

                // Stored as text under the "flutter.current_usage" key of the preferences returned
                // by AppUtils.getPrefs.
                AppUtils.getPrefs(applicationContext)
                        .edit().also { it.putString("flutter.current_usage", view.toString()) }
                        .apply()
                AppUtils.startForegroundService(applicationContext)
            } catch (e: Throwable) {
                // Any Throwable, not only exceptions, is reported, and the foreground service is
                // still started.
                ErrorReporter.reportException(e)
                AppUtils.startForegroundService(applicationContext)
            }

        }

    }

}
