package app.usagestats

import android.app.usage.UsageEvents
import android.content.Context

/**
 * Helpers that turn UsageStatsManager events into per-package totals and per-hour totals for a
 * time range.
 */
class HourlyUsage {
    companion object {
        private fun buildHourlyCharts(startTime: Long,
                                      endTime: Long,
                                      context: Context): List<HashMap<String, Long>> {
            val listCharts = ArrayList<HashMap<String, Long>>()

            // Steps one hour (3,600,000 ms) at a time. The bound is moved back by one hour so
            // every window ends by endTime. For example, start 0 and end 3.5 h give windows
            // starting at 0, 1 h and 2 h. A range shorter than an hour gives an empty list.
            for (inDate in startTime..endTime - (1000 * 60 * 60) step 1000L * 60 * 60) {
                val chartsDate = HashMap<String, Long>()
                // Each window runs its own event query over the whole range, so a 24-hour range
                // makes 24 queries.
                val statsData = summarizeWindow(startTime, endTime, inDate, inDate + (1000 * 60 * 60), context)
                chartsDate["date"] = inDate
                chartsDate["minutes"] = statsData["minutes"] ?: 0L
                chartsDate["count"] = statsData["count"] ?: 0L
                chartsDate["notify"] = statsData["notify"] ?: 0L
                listCharts.add(chartsDate)
            }
            return listCharts
        }

        /**
         * Applies the same pairing as buildReport, but sums only across all packages. The
         * "minutes" value is a sum of timestamp differences in milliseconds. Events are paired
         * over the whole range, so a session across the window's edges counts its part inside
         * the window.
         */
        private fun summarizeWindow(rangeStart: Long,
                                    rangeEnd: Long,
                                    startTime: Long,
                                    endTime: Long,
                                    context: Context): HashMap<String, Long> {
            var minutes = 0L
            var count = 0L
            var notify = 0L
            val stats = HashMap<String, Long>()
            val appsMap = HashMap<String, PackageUsage>()
            val eventsMap = java.util.HashMap<String, ArrayList<UsageEvents.Event>>()
            val usm = UsageStatsHelper.getUsageStatsManager()
            val usageEvents = usm.queryEvents(rangeStart, rangeEnd)

            while (usageEvents.hasNextEvent()) {
                val event = UsageEvents.Event()
                usageEvents.getNextEvent(event)

                // Only resume, pause and event type 12 (notification) are kept; every other type
                // is dropped before pairing.
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                    || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED
                    || event.eventType == 12) {
                    val pkName = event.packageName

                    // The first event of a package creates both its PackageUsage and its event
                    // list, so the two maps always share keys.
                    if (appsMap[pkName] == null) {
                        appsMap[pkName] = PackageUsage(pkName)
                        eventsMap[pkName] = ArrayList()
                    }
                    // Notifications are counted here and kept out of the pairing.
                    if (event.eventType == 12) {
                        if (event.timeStamp in startTime until endTime) appsMap[pkName]!!.notifyCount += 1
                    } else eventsMap[pkName]!!.add(event)
                }
            }

            // A resume followed directly by a pause counts as one foreground session
            for ((_, value) in eventsMap.entries) {
                // A package with a single event has nothing to pair with and adds nothing.
                if (value.size > 1) {
                    for (i in 0 until value.size - 1) {
                        val currentEvent = value[i]
                        val nextEvent = value[i + 1]

                        // A resume followed by another resume, or a pause with no resume before
                        // it, adds nothing. For example, a resume at 10 s then a pause at 70 s
                        // adds 60,000 ms and one launch, to the window that holds the resume.
                        if (currentEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                            val diff = minOf(nextEvent.timeStamp, endTime) - maxOf(currentEvent.timeStamp, startTime)
                            if (diff > 0) appsMap[currentEvent.packageName]!!.timeInForeground += diff
                            if (currentEvent.timeStamp in startTime until endTime) appsMap[currentEvent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }

            for ((_, value) in appsMap.entries) {
                try {
                    minutes += value.timeInForeground
                    count += value.launchCount
                    notify += value.notifyCount
                } catch (ignored: Exception) {
                }
            }

            stats["minutes"] = minutes
            stats["count"] = count
            stats["notify"] = notify

            return stats
        }

        /**
         * Returns a map with the keys listStats, allTime, listCharts, launchCount and notifyCount,
         * covering startTime to endTime.
         */
        fun buildReport(startTime: Long,
                        endTime: Long,
                        context: Context): HashMap<String, Any> {
            val listStats = ArrayList<HashMap<String, Any>>()
            val report = HashMap<String, Any>()
            val appsMap = HashMap<String, PackageUsage>()
            val eventsMap = java.util.HashMap<String, ArrayList<UsageEvents.Event>>()
            val usm = UsageStatsHelper.getUsageStatsManager()
            val usageEvents = usm.queryEvents(startTime, endTime)
            var allTime = 0L
            var allLaunch = 0
            var allNotify = 0

            while (usageEvents.hasNextEvent()) {
                val event = UsageEvents.Event()
                usageEvents.getNextEvent(event)

                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                    || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED
                    || event.eventType == 12) {
                    val pkName = event.packageName

                    if (appsMap[pkName] == null) {
                        appsMap[pkName] = PackageUsage(pkName)
                        eventsMap[pkName] = ArrayList()
                    }
                    if (event.eventType == 12) appsMap[pkName]!!.notifyCount += 1
                    else eventsMap[pkName]!!.add(event)
                }
            }

            // A resume followed directly by a pause counts as one foreground session
            for ((_, value) in eventsMap.entries) {
                if (value.size > 1) {
                    for (i in 0 until value.size - 1) {
                        val currentEvent = value[i]
                        val nextEvent = value[i + 1]

                        if (currentEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                            val diff = nextEvent.timeStamp - currentEvent.timeStamp
                            appsMap[currentEvent.packageName]!!.timeInForeground += diff
                            appsMap[currentEvent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }

            // If any UsageStatsHelper lookup throws, that package is left out of listStats and out of
            // the totals. The totals therefore always match the listed entries.
            for ((_, value) in appsMap.entries) {
                try {
                    val stats = HashMap<String, Any>()
                    stats["packageName"] =
                        value.packageName
                    stats["launchCount"] =
                        value.launchCount
                    stats["notifyCount"] =
                        value.notifyCount
                    stats["timeInForeground"] =
                        value.timeInForeground
                    stats["appName"] =
                        UsageStatsHelper.getAppName(value.packageName, context)
                    stats["size"] =
                        UsageStatsHelper.getAppSize(value.packageName, context)
                    stats["icon"] =
                        UsageStatsHelper.getAppIcon(value.packageName, context)
                    stats["installTime"] =
                        UsageStatsHelper.getInstallTime(value.packageName, context)

                    listStats.add(stats)
                    // Totals are added only after the entry is in listStats, so a failed lookup
                    // never counts.
                    allTime += value.timeInForeground
                    allLaunch += value.launchCount
                    allNotify += value.notifyCount
                } catch (ignored: Exception) {
                }
            }

            // The hourly charts query the same range again, once for each hour.
            val listCharts = buildHourlyCharts(startTime, endTime, context)
            report["listStats"] = listStats
            report["allTime"] = allTime
            report["listCharts"] = listCharts
            report["launchCount"] = allLaunch
            report["notifyCount"] = allNotify
            return report
        }
    }
}
