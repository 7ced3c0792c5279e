/*
 * Lists the individual foreground sessions of one package, where a session is an activity resume
 * followed directly by a pause. getSessions queries usage events for a given range, and
 * getTodaySessions does the same from local midnight to now. getDailyUsage calls getSessions once
 * per day-long step of a range and keys the results by each step's start. Each query groups the
 * events of all packages, and only the chosen package's pairs become session maps holding
 * duration, start, end and date in milliseconds.
 */
package app.usagestats

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Calendar
import java.util.SortedMap

class DailyUsage {
    companion object {
        fun getDailyUsage(context: Context, packageName: String,
                          startTime: Long,
                          endTime: Long): SortedMap<String, List<HashMap<String, Any>>> {
            val listCharts = sortedMapOf<String, List<HashMap<String, Any>>>()

            // The range is inclusive at both ends with a step of 86,400,000 ms. A startTime T and
            // an endTime of T plus two days give three keys: T, T plus one day and T plus two
            // days.
            for (inDate in startTime..endTime step 1000L * 60 * 60 * 24) {
                // Each day is queried separately, so a session whose resume and pause fall in
                // different days is counted in neither.
                val sessions = getSessions(context, packageName, inDate, inDate + 86400001L)
                // Keys are timestamps as strings, so the sorted map orders them as text. This
                // matches time order while all timestamps have the same number of digits.
                listCharts[inDate.toString()] = sessions
            }
            return listCharts
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        fun getTodaySessions(inContext: Context, inPackageName: String): List<HashMap<String, Any>> {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            var sessions = ArrayList<HashMap<String, Any>>()
            // appsMap only marks which packages already have an event list; its PackageUsage
            // values are never read in this class.
            val appsMap = HashMap<String, PackageUsage>()
            val eventsMap = java.util.HashMap<String, ArrayList<UsageEvents.Event>>()
            val beginTime = cal.timeInMillis
            val endTime = System.currentTimeMillis()
            val mUsageStatsManager =
                inContext.getSystemService("usagestats") as UsageStatsManager
            val usageEvents = mUsageStatsManager.queryEvents(beginTime, endTime)

            while (usageEvents.hasNextEvent()) {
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

            // A package with a single event has no pair to form and is skipped.
            for ((_, value) in eventsMap.entries) {
                if (value.size > 1) {
                    for (i in 0 until value.size - 1) {
                        val currentEvent = value[i]
                        val nextEvent = value[i + 1]

                        if (currentEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                            if (currentEvent.packageName == inPackageName) {
                                val launches = HashMap<String, Any>()
                                // For a resume at 10 s and a pause at 70 s, time is 60,000 ms,
                                // startEvent and date are both the 10 s timestamp, and endEvent is
                                // the 70 s timestamp.
                                val diff = nextEvent.timeStamp - currentEvent.timeStamp

                                launches["time"] = diff
                                launches["startEvent"] = currentEvent.timeStamp
                                launches["endEvent"] = nextEvent.timeStamp
                                launches["date"] = currentEvent.timeStamp

                                sessions.add(launches)

                                println()
                            }
                        }
                    }
                }
            }
            return sessions
        }

        /**
         * Returns an empty list when the package has no resume directly followed by a pause in the
         * range, including when the range holds only one of its events.
         */
        fun getSessions(inContext: Context, inPackageName: String, inStartTime: Long, inEndTime: Long): List<HashMap<String, Any>> {

            var sessions = ArrayList<HashMap<String, Any>>()
            val appsMap = HashMap<String, PackageUsage>()
            val eventsMap = java.util.HashMap<String, ArrayList<UsageEvents.Event>>()

            val mUsageStatsManager =
                inContext.getSystemService("usagestats") as UsageStatsManager
            val usageEvents = mUsageStatsManager.queryEvents(inStartTime, inEndTime)

            while (usageEvents.hasNextEvent()) {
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

            for ((_, value) in eventsMap.entries) {
                if (value.size > 1) {
                    for (i in 0 until value.size - 1) {
                        val currentEvent = value[i]
                        val nextEvent = value[i + 1]

                        if (currentEvent.eventType == UsageEvents.Event.ACTIVITY_RESUMED && nextEvent.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                            if (currentEvent.packageName == inPackageName) {
                                val launches = HashMap<String, Any>()
                                val diff = nextEvent.timeStamp - currentEvent.timeStamp

                                launches["time"] = diff
                                launches["startEvent"] = currentEvent.timeStamp
                                launches["endEvent"] = nextEvent.timeStamp
                                launches["date"] = currentEvent.timeStamp

                                sessions.add(launches)
                                println()
                            }
                        }
                    }
                }
            }
            return sessions
        }
    }
}
