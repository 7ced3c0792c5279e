/*
 * Checks today's per-app foreground time against limit entries kept in preferences, shows a
 * notification when any limit is exceeded, and saves the exceeded entries back. enforceLimits
 * takes the range from local midnight to now and gets per-package totals from
 * collectForegroundTimes, which sums each activity resume-to-pause gap per package. It then tests
 * every decoded entry with checkLimits.
 */
package app.usagestats

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import reporting.ErrorReporter
import app.support.AppUtils
import app.support.Translator
import com.jalderix.pro.R
import java.util.Calendar

fun enforceLimits(context: Context, showNotification: Boolean = true) {
    val appsNotAllowed = ArrayList<String>()
    val prefs = AppUtils.getPrefs(context)
    val cal = Calendar.getInstance()
    // These four fields move the calendar to the start of today in local time, so at 14:30 the
    // range runs from 00:00 to 14:30.
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val appsMap: HashMap<String, PackageUsage> = collectForegroundTimes(cal.timeInMillis, System.currentTimeMillis(), context)
    val appsLimits = ArrayList<String>()
    val appsLimitsList = prefs.getString("flutter.limitStats", "").toString()
    if (appsLimitsList.isNotEmpty()) {
        // Only the fixed prefix's length is used, to drop it before decoding; enforceLimits writes
        // the same prefix before its own output list.
        val encodedList = appsLimitsList.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length)
        appsLimits.addAll(AppUtils.decodeStringList(encodedList) as MutableList<String>)
    }

    // Entries have the form "<name>@<limit>@<package>"
    fun checkLimits(item: String) {
        try {
            val timeLimit = item.split("@")[1].toLong()
            val packageName = item.split("@")[2]
            val packageUsage = appsMap[packageName]
            var realTime: Long? = null

            if (packageUsage != null)
                realTime = packageUsage.timeInForeground

            // A zero limit, or a package with no resume or pause event today, is never counted as
            // over. The limit is compared with summed milliseconds, so a limit of 60000 is
            // exceeded at 60001.
            if (timeLimit != 0L) {
                if (realTime != null) {
                    if (timeLimit < realTime) {
                        appsNotAllowed.add(item)
                    }
                }
            }
        } catch (err: Throwable) {
            // A malformed entry is reported and skipped, and the remaining entries are still
            // checked.
            ErrorReporter.reportException(err)
        }
    }

    appsLimits.forEach {
        checkLimits(it)
    }

    if (appsNotAllowed.isNotEmpty() && showNotification) {
        AppUtils.showUniNotification(context,
                "action.limitStats", Translator
                        .translate("Application time limits",
                                context), 510,
                R.drawable.statistic_icon, Translator
                .translate("Limit is exceeded",
                        context), "",
                Translator.translate("View report",
                        context))
    }

    with(prefs.edit()){
        // The list is written even when empty, so only the latest result is kept.
        putString("flutter.over_limits_apps", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + AppUtils.encodeStringList(appsNotAllowed))
        apply()
    }
}

fun collectForegroundTimes(startTime: Long, endTime: Long, context: Context): HashMap<String, PackageUsage> {
    val appsMap = HashMap<String, PackageUsage>()
    val eventsMap = java.util.HashMap<String, ArrayList<UsageEvents.Event>>()
    val usm = context.getSystemService("usagestats") as UsageStatsManager
    val usageEvents = usm.queryEvents(startTime, endTime)

    while (usageEvents.hasNextEvent()) {
        // A fresh Event is made each step because getNextEvent fills the object passed in, and a
        // reused one would leave every list entry the same.
        val event = UsageEvents.Event()
        usageEvents.getNextEvent(event)

        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
            || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
            val pkName = event.packageName

            if (appsMap[pkName] == null) {
                appsMap[pkName] = PackageUsage(pkName)
                eventsMap[pkName] = ArrayList()
            }
            eventsMap[pkName]!!.add(event)
        }
    }

    eventsMap.forEach { (_, value) ->
        if (value.size > 1) {
            for (i in 0 until value.size - 1) {
                val currentEvent = value[i]
                val nextEvent = value[i + 1]

                // A resume at 10 s then a pause at 70 s adds 60,000 ms. In resume, resume, pause
                // only the second resume counts, and a session still open at endTime adds nothing.
                if (currentEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    val diff = nextEvent.timeStamp - currentEvent.timeStamp
                    appsMap[currentEvent.packageName]!!.timeInForeground += diff
                }
            }
        }
    }

    return appsMap
}
