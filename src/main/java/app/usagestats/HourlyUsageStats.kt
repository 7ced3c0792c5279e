/*
 * Computes today's usage figures for one package, starting at local midnight, plus an hour-by-hour
 * chart. getTodayStats reads today's events once and groups foreground and background events per
 * package. It times adjacent foreground-then-background pairs of the requested package and counts
 * that package's type-12 events as notifications. buildHourlyCharts then calls summarizeEvents
 * once per full hour; each call queries the whole range from midnight to now again and clips
 * sessions to its hour, so a session crossing an hour boundary is split between the hours it
 * covers.
 */
package app.usagestats

import android.app.usage.UsageEvents
import android.content.Context
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class HourlyUsageStats {

    companion object {

        /**
         * Buckets start at queryTime and step by an hour up to nowTime minus an hour, so only full
         * hours get one. With queryTime at midnight and nowTime at 10:30, end is 9:30 and the
         * buckets run 0:00 through 9:00, ten in all. The 10:00 to 10:30 part has no bucket, and
         * before 1:00 the list is empty.
         */
        private fun buildHourlyCharts(
            queryTime: Long,
            nowTime: Long,
            ctx: Context,
            packageName: String
        ): List<HashMap<String, Long>> {

            val oneHour = 3600000L
            val start = queryTime
            val end = nowTime - oneHour

            val listCharts = ArrayList<HashMap<String, Long>>()
            for (i in start..end step oneHour) {
                val chartPoint = HashMap<String, Long>()
                // Each bucket runs a separate queryEvents call over the whole range, and counts the
                // part of it inside its hour.
                val usage = summarizeEvents(start, nowTime, i, i + oneHour, ctx, packageName)
                chartPoint["date"] = i
                chartPoint["minutes"] = usage["minutes"] ?: 0L
                chartPoint["count"] = usage["count"] ?: 0L
                chartPoint["notify"] = usage["notify"] ?: 0L
                listCharts.add(chartPoint)
            }
            return listCharts
        }


        /**
         * Sums the sessions and notifications of packageName in the window. Events are paired
         * over the whole range, so a session across the window's edges counts its part inside
         * the window.
         */
        private fun summarizeEvents(
            rangeStart: Long,
            rangeEnd: Long,
            queryTime: Long,
            nowTime: Long,
            ctx: Context,
            packageName: String
        ): HashMap<String, Long> {

            val mapForEvents = HashMap<String, PackageUsage>()
            val forUsageTime = HashMap<String, ArrayList<UsageEvents.Event>>()

            // rangeStart and rangeEnd set the query, while queryTime and nowTime here mark the
            // hour window. Pairing over the full range lets a session that began in an earlier
            // hour still be matched.
            val queryEvents = UsageStatsHelper.getUsageStatsManager().queryEvents(rangeStart, rangeEnd)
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
                    // Notifications are counted here and kept out of the pairing.
                    if (currentEvent.eventType == 12) {
                        // The window is half-open, so a notification exactly at nowTime belongs to
                        // the next hour.
                        if (currentEvent.timeStamp in queryTime until nowTime) mapForEvents[currentEvent.packageName]!!.notifyCount += 1
                    } else curEvents!!.add(currentEvent)

                }
            }

            for (entry in forUsageTime.entries) {
                val eventList = entry.value
                val size = eventList.size
                if (size > 1) {
                    for (k in 0 until size - 1) {

                        val currentEvent = eventList[k]
                        val nextEvent = eventList[k + 1]

                        // Count launch, in the window that holds the foreground event
                        if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && nextEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && entry.key == packageName) {
                            // Example with the window 9:00 to 10:00: foreground at 8:50 and
                            // background at 9:20 gives 9:20 minus 9:00, which is 20 minutes. The
                            // same pair gives 10 minutes in the 8:00 window. In the 10:00 window
                            // it gives 9:20 minus 10:00, a negative value that the next line
                            // drops.
                            val diff = minOf(nextEvent.timeStamp, nowTime) - maxOf(currentEvent.timeStamp, queryTime)
                            if (diff > 0) mapForEvents[currentEvent.packageName]!!.timeInForeground += diff
                            // The launch goes only to the hour holding the foreground event, so it
                            // is counted once across buckets even when its time is split between
                            // them.
                            if (currentEvent.timeStamp in queryTime until nowTime) mapForEvents[currentEvent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }



            var allTimeCount = 0L
            var allCount = 0L
            var allNotifyCount = 0L
            // There is no zero-time check here, so a notification in an hour with no foreground
            // time is still counted; other packages add only zeros.
            for (entry in mapForEvents.entries) {
                try {
                    val usageStats = entry.value
                    allTimeCount += usageStats.timeInForeground
                    allCount += usageStats.launchCount
                    allNotifyCount += usageStats.notifyCount
                } catch (ignored: Exception) {
                }

            }


            val summary = HashMap<String, Long>()
            summary["minutes"] = allTimeCount
            summary["count"] = allCount
            summary["notify"] = allNotifyCount

            return summary
        }


        fun getTodayStats(ctx: Context, packageName: String): HashMap<String, Any?> {
            // The query runs from midnight of the current day in the default Calendar's time zone
            // to the present moment.
            val now = Calendar.getInstance()
            now[Calendar.HOUR_OF_DAY] = 0
            now[Calendar.MINUTE] = 0
            now[Calendar.SECOND] = 0
            now[Calendar.MILLISECOND] = 0
            val queryTime = now.timeInMillis
            val nowTime = System.currentTimeMillis()


            val listStat = ArrayList<HashMap<String, Any?>>()
            val listResult = HashMap<String, Any?>()


            val mapForEvents = HashMap<String, PackageUsage>()
            val mapEvents = HashMap<String, ArrayList<UsageEvents.Event>>()


            val queryEvents = UsageStatsHelper.getUsageStatsManager().queryEvents(queryTime, nowTime)
            while (queryEvents.hasNextEvent()) {
                val currentEvent = UsageEvents.Event()
                queryEvents.getNextEvent(currentEvent)
                if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || currentEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND || (currentEvent.eventType == 12 && currentEvent.packageName == packageName)) {

                    if (mapForEvents[currentEvent.packageName] == null) {
                        mapForEvents[currentEvent.packageName] =
                            PackageUsage(currentEvent.packageName)
                        mapEvents[currentEvent.packageName] = ArrayList()
                    }

                    val curEvents = mapEvents[currentEvent.packageName]
                    if (currentEvent.eventType == 12) mapForEvents[currentEvent.packageName]!!.notifyCount += 1
                    else curEvents!!.add(currentEvent)

                }

            }
            // Pairing works as in getDailyStats: only an adjacent foreground-then-background pair
            // of packageName adds time and a launch.
            for (entry in mapEvents.entries) {
                val eventList = entry.value
                val size = eventList.size
                if (size > 1) {
                    for (k in 0 until size - 1) {

                        val pkg = entry.key
                        val currentEvent = eventList[k]
                        val nextEvent = eventList[k + 1]

                        // Count launch
                        if (currentEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && nextEvent.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && pkg == packageName) {
                            val diff = nextEvent.timeStamp - currentEvent.timeStamp
                            mapForEvents[currentEvent.packageName]!!.timeInForeground += diff
                            mapForEvents[currentEvent.packageName]!!.launchCount += 1
                        }
                    }
                }
            }


            var allTimeCount = 0L
            var allLaunchCount = 0
            var allNotifyCount = 0
            // Unlike getDailyStats, no package is filtered out. Every package with a foreground or
            // background event today gets an entry, all but packageName with zero time and
            // launches, and packageName appears even with zero time.
            for (entry in mapForEvents.entries) {
                try {
                    val usageStats = entry.value

                    val map = HashMap<String, Any?>()

                    map["packageName"] = usageStats.packageName
                    map["launchCount"] = usageStats.launchCount
                    map["notifyCount"] = usageStats.notifyCount
                    map["timeInForeground"] = usageStats.timeInForeground
                    listStat.add(map)

                    allTimeCount += usageStats.timeInForeground
                    allLaunchCount += usageStats.launchCount
                    allNotifyCount += usageStats.notifyCount
                } catch (ignored: Exception) {
                }
            }


            listResult["listStats"] = listStat
            listResult["allTime"] = allTimeCount
            // The chart sums can differ from allTime. allTime times whole sessions, while the
            // buckets clip sessions to full hours and leave out time after the last full hour.
            listResult["listCharts"] = buildHourlyCharts(queryTime, nowTime, ctx, packageName)
            listResult["launchCount"] = allLaunchCount
            listResult["notifyCount"] = allNotifyCount

            return listResult
        }
    }



}
