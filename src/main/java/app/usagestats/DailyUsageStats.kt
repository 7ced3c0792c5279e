/*
 * Computes usage figures for one package over a time range from the system's usage event stream.
 * getDailyStats reads the events once and groups foreground and background events by package. It
 * pairs each foreground event with an immediately following background event to get session
 * lengths and launch counts, and counts type-12 events of the requested package as notifications.
 * It then builds one chart point per day through buildDailyCharts, which calls summarizeEvents
 * once per day, each time running a fresh event query over that day alone. All results come back
 * as string-keyed maps.
 */
package app.usagestats

import android.app.usage.UsageEvents
import android.content.Context
import java.util.ArrayList
import java.util.HashMap

class DailyUsageStats {

    companion object {

        /**
         * Returns a map with listStats, allTime, listCharts, launchCount and notifyCount. Only
         * pairs of packageName are timed, so every other package ends with zero foreground time
         * and is dropped below. listStats therefore holds at most the one entry for packageName,
         * and the totals equal its own figures.
         */
        fun getDailyStats(
            queryTime: Long,
            nowTime: Long,
            ctx: Context,
            packageName: String
        ): HashMap<String, Any?> {
            val listStat = ArrayList<HashMap<String, Any?>>()
            val listResult = HashMap<String, Any?>()


            // Both maps get a key for a package at the same moment, which is why the !! lookups
            // further down find a value.
            val mapForEvents = HashMap<String, PackageUsage>()
            val forUsageTime = HashMap<String, ArrayList<UsageEvents.Event>>()

            val queryEvents = UsageStatsHelper.getUsageStatsManager().queryEvents(queryTime, nowTime)
            while (queryEvents.hasNextEvent()) {
                val currentEvent = UsageEvents.Event()
                queryEvents.getNextEvent(currentEvent)
                // Foreground and background events are kept for every package, but type 12
                // (notification) events only for packageName. Each package's list keeps the order
                // queryEvents returns, which the pairing below relies on.
                if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || currentEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND || (currentEvent.eventType == 12 && currentEvent.packageName == packageName)) {

                    if (mapForEvents[currentEvent.packageName] == null) {
                        mapForEvents[currentEvent.packageName] = PackageUsage(currentEvent.packageName)
                        forUsageTime[currentEvent.packageName] = ArrayList()
                    }

                    val curEvents = forUsageTime[currentEvent.packageName]
                    // Notifications are counted here and kept out of the pairing.
                    if (currentEvent.eventType == 12) mapForEvents[currentEvent.packageName]!!.notifyCount += 1
                    else curEvents!!.add(currentEvent)
                }
            }

            println()

            // Example for packageName: foreground at 1000, background at 4000, foreground at 5000,
            // background at 5500 gives 3000 + 500 = 3500 ms and two launches. Two foreground
            // events in a row count only the later one, and a leading background event or a
            // trailing foreground event pairs with nothing.
            for (entry in forUsageTime.entries) {
                val pkg = entry.key
                val eventList = entry.value
                val size = eventList.size
                if (size > 1) {
                    // Walks adjacent pairs. A list with a single event forms no pair and adds
                    // nothing.
                    for (k in 0 until size - 1) {

                        val firstEvent = eventList[k]
                        val secondEvent = eventList[k + 1]

                        // Count launch
                        if (firstEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && secondEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && pkg == packageName) {
                            val diff = secondEvent.timeStamp - firstEvent.timeStamp
                            mapForEvents[firstEvent.packageName]!!.timeInForeground += diff
                            mapForEvents[firstEvent.packageName]!!.launchCount += 1
                        }

                    }
                }
            }

            println()

            var allTimeCount = 0L
            var allLaunchCount = 0
            var allNotifyCount = 0
            for (entry in mapForEvents.entries) {
                try {
                    val usageStats = entry.value
                    // A package with notifications but no timed session keeps zero foreground
                    // time, so its notifications are left out of listStats and of notifyCount as
                    // well.
                    if (usageStats.timeInForeground != 0L) {

                        val map = HashMap<String, Any?>()

                        map["packageName"] = usageStats.packageName
                        map["launchCount"] = usageStats.launchCount
                        map["notifyCount"] = usageStats.notifyCount
                        // A sum of event timestamp differences, in milliseconds.
                        map["timeInForeground"] = usageStats.timeInForeground
                        listStat.add(map)

                        allTimeCount += usageStats.timeInForeground
                        allLaunchCount += usageStats.launchCount
                        allNotifyCount += usageStats.notifyCount
                    }
                } catch (ignored: Exception) {
                }
            }


            listResult["listStats"] = listStat
            listResult["allTime"] = allTimeCount
            listResult["listCharts"] = buildDailyCharts(queryTime, nowTime, ctx, packageName)
            listResult["launchCount"] = allLaunchCount
            listResult["notifyCount"] = allNotifyCount



            return listResult
        }


        /**
         * Makes one point per day-long step from queryTime while the step start is at most
         * nowTime. With queryTime at 0 and nowTime at 2.5 days the starts are 0, 86400000 and
         * 172800000, and the last window runs past nowTime. If queryTime is after nowTime the list
         * is empty.
         */
        private fun buildDailyCharts(
            queryTime: Long,
            nowTime: Long,
            ctx: Context,
            packageName: String
        ): List<HashMap<String, Any>> {

            val listCharts = ArrayList<HashMap<String, Any>>()
            // one entry per day
            for (i in queryTime..nowTime step 86400000L) {
                val chartPoint = HashMap<String, Any>()
                // Each window is queried on its own. A session whose foreground event falls in one
                // window and whose background event falls in the next is never paired, so it
                // counts in neither point.
                val usage = summarizeEvents(i, i + 86400001, packageName)

                chartPoint["date"] = i
                // The value is milliseconds of foreground time, not minutes.
                chartPoint["minutes"] = usage["minutes"] ?: 0L
                chartPoint["count"] = usage["count"] ?: 0L
                chartPoint["notify"] = usage["notify"] ?: 0L

                listCharts.add(chartPoint)
            }
            return listCharts
        }

        /**
         * Sums the sessions and notifications of packageName, as getDailyStats does, and skips
         * it when its foreground time is zero.
         */
        private fun summarizeEvents(
            queryTime: Long,
            nowTime: Long,
            packageName: String
        ): HashMap<String, Long> {

            val mapForEvents = HashMap<String, PackageUsage>()
            val forUsageTime = HashMap<String, ArrayList<UsageEvents.Event>>()

            val queryEvents = UsageStatsHelper.getUsageStatsManager().queryEvents(queryTime, nowTime)
            while (queryEvents.hasNextEvent()) {
                val currentEvent = UsageEvents.Event()
                queryEvents.getNextEvent(currentEvent)
                if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || currentEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND || (currentEvent.eventType == 12 && currentEvent.packageName == packageName)) {

                    if (mapForEvents[currentEvent.packageName] == null) {
                        mapForEvents[currentEvent.packageName] =
                            PackageUsage(currentEvent.packageName)
                        forUsageTime[currentEvent.packageName] = ArrayList()
                    }

                    val curEvents = forUsageTime[currentEvent.packageName]
                    if (currentEvent.eventType == 12) mapForEvents[currentEvent.packageName]!!.notifyCount += 1
                    else curEvents!!.add(currentEvent)
                }
            }


            for (entry in forUsageTime.entries) {

                val eventList = entry.value
                val size = eventList.size
                if (size > 1) {

                    for (k in 0 until size - 1) {

                        val currentEvent = eventList[k]
                        val nextEvent = eventList[k + 1]

                        // Count launch
                        if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && nextEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && entry.key == packageName) {
                            val diff = nextEvent.timeStamp - currentEvent.timeStamp
                            mapForEvents[currentEvent.packageName]!!.timeInForeground += diff
                            mapForEvents[currentEvent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }


            // Only packageName can have nonzero time here, so these sums are its figures for the
            // window.
            var allTimeCount = 0L
            var allCount = 0L
            var allNotifyCount = 0L
            for (entry in mapForEvents.entries) {
                try {
                    val usageStats = entry.value
                    if (usageStats.timeInForeground != 0L) {
                        allTimeCount += usageStats.timeInForeground
                        allCount += usageStats.launchCount
                        allNotifyCount += usageStats.notifyCount
                    }
                } catch (e: Exception) {
                }
            }


            val summary = HashMap<String, Long>()
            summary["minutes"] = allTimeCount
            summary["count"] = allCount
            summary["notify"] = allNotifyCount

            return summary
        }
    }

}
