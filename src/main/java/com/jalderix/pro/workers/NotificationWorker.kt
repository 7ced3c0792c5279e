/*
 * Shows reminder notifications from two kinds of periodic WorkManager jobs, both run by this
 * worker and told apart by the "type" input value. `schedule` enqueues a daily "default" job that
 * fires near a chosen hour and minute. `enqueueForcedPush` enqueues an hourly "forcedPush" job.
 * `doWork` reads the type and checks readiness flags in the shared preferences. It then either
 * shows the screen-time notification and enforces limits, or picks the next eligible entry from
 * the fixed `notifications` list. The forced-push path stores the id of the last shown entry in
 * the same preferences, so each run continues the rotation where the previous one stopped.
 */
package com.jalderix.pro.workers

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.jalderix.pro.R
import reporting.ErrorReporter
import app.support.Analytics
import app.support.AppUtils
import app.support.Translator
import app.usagestats.UsageStatsHelper
import app.usagestats.enforceLimits
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Runs synchronously on WorkManager's background executor; every outcome of a run is expressed
 * through the returned Result.
 */
class NotificationWorker(context: Context, workerParams: WorkerParameters) :
        Worker(context, workerParams) {
    /**
     * Named companion holding the forced-push catalogue and the two enqueue functions, so callers
     * can schedule work without a worker instance.
     */
    companion object Scheduler {
        /**
         * The order here is the rotation order for forced pushes, and the ids (800 to 817) are
         * also the Android notification ids and the values stored as the last shown id. The first
         * four are TOOL entries gated by a reminder time, and the remaining fourteen are CLEANER
         * entries gated by a scanner flag.
         */
        private val notifications = arrayOf(
                FPNotif(800, Scheduler.NotifCategory.TOOL, Scheduler.NotifChannel.IMPORTANT_NOTIFICATION, "action.junkFiles", R.drawable.ic_junk_files, description = "It’s recommended to clean junk files", buttonCaption = "Clean"),
                FPNotif(801, Scheduler.NotifCategory.TOOL, Scheduler.NotifChannel.IMPORTANT_NOTIFICATION, "action.threats", R.drawable.ic_threats, description = "Please check your device for threats", buttonCaption = "Check"),
                FPNotif(802, Scheduler.NotifCategory.TOOL, Scheduler.NotifChannel.IMPORTANT_NOTIFICATION, "action.battery", R.drawable.ic_battery, description = "Some apps may consume your battery excessively. It is recommended to check them", buttonCaption = "Check"),
                FPNotif(803, Scheduler.NotifCategory.TOOL, Scheduler.NotifChannel.IMPORTANT_NOTIFICATION, "action.suspicious_apps", R.drawable.ic_suspicious_apps, description = "Please check your device for suspicious apps", buttonCaption = "Check"),

                FPNotif(804, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.images", R.drawable.ic_screenshots, description = "Delete unnecessary screenshots to keep your device always clean", buttonCaption = "Delete"),
                FPNotif(805, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.doublePhotos", R.drawable.ic_double_photos, description = "Remove duplicate photos to make your phone gallery look nice", buttonCaption = "Remove"),
                FPNotif(806, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.videoFromCamera", R.drawable.ic_video_from_camera, description = "It’s recommended to delete unwanted videos from the camera. Tap to check", buttonCaption = "Check"),
                FPNotif(807, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.videoFromApps", R.drawable.ic_video_from_apps, description = "Videos from third-party apps usually take up a lot of space. Tap to check", buttonCaption = "Check"),
                FPNotif(808, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.audio", R.drawable.ic_audio, description = "Check and delete audio files you don’t need", buttonCaption = "Check"),
                FPNotif(809, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.Telegram", R.drawable.ic_telegram, title="Telegram cleaner", description = "There are files in the Telegram folder that can be deleted", buttonCaption = "Delete"),
                FPNotif(810, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.installedApps", R.drawable.ic_installed_apps, description = "It’s recommended to clean applications you don’t use", buttonCaption = "Clean"),
                FPNotif(811, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.downloads", R.drawable.ic_downloads, description = "Check unused downloads and remove them", buttonCaption = "Check"),
                FPNotif(812, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.WhatsApp", R.drawable.ic_whatsapp, title="WhatsApp cleaner", description = "There are files in the WhatsApp folder that can be deleted", buttonCaption = "Delete"),
                FPNotif(813, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.oldApks", R.drawable.ic_apk, description = "You can store apk files that you don’t need. It is recommended to remove them", buttonCaption = "Remove"),
                FPNotif(814, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.documents", R.drawable.ic_document, description = "Check the documents you keep and delete unnecessary ones", buttonCaption = "Check"),
                FPNotif(815, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.archives", R.drawable.ic_archives, description = "Remove unused archives form your device", buttonCaption = "Check"),
                FPNotif(816, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.thumbs", R.drawable.ic_thumbs, description = "Delete thumbnails to free up more memory", buttonCaption = "Delete"),
                FPNotif(817, Scheduler.NotifCategory.CLEANER, Scheduler.NotifChannel.FRIENDLY_REMINDER, "action.bigFiles", R.drawable.ic_big_files, description = "Check the largest files on your device and remove unnecessary ones", buttonCaption = "Check"),
        )

        /**
         * An empty title makes `showNotification` fall back to a channel-specific default title;
         * `action` doubles as the preference key stem once its "action." prefix is removed.
         */
        private data class FPNotif(val notifId: Int, val type: NotifCategory, val channel: NotifChannel,
                           val action: String, @DrawableRes val icon: Int, val title: String = "",
                           val description: String, val buttonCaption: String)

        /**
         * TOOL selects the time-based gate in `isNotificationEnabled` and CLEANER selects the
         * scanner-flag gate.
         */
        private enum class NotifCategory { TOOL, CLEANER }
        /**
         * Chooses both the user preference that can silence the entry and the fallback title.
         */
        private enum class NotifChannel { IMPORTANT_NOTIFICATION, FRIENDLY_REMINDER }

        /**
         * Each call keyed by the same action, hour and minute replaces the earlier job of that
         * name, so rescheduling never stacks duplicates.
         */
        fun schedule(
            context: Context,
            hour: Int,
            minute: Int,
            notificationAction: String,
            premium: Boolean = false
        ) {
            // The name becomes both the unique work name and the "name" input that `doWork` puts
            // into its analytics events.
            val workerName = "worker_${notificationAction}_${hour}_$minute"
            val constraints =
                Constraints.Builder()
            // Premium jobs run only while a network is connected; otherwise no constraint is set.
            if (premium) {
                constraints.setRequiredNetworkType(NetworkType.CONNECTED)
            }

            val notifTime = Calendar.getInstance()
            val year = notifTime.get(Calendar.YEAR)
            val month = notifTime.get(Calendar.MONTH)
            val day = notifTime.get(Calendar.DAY_OF_MONTH)
            // Only the date, hour and minute are set, which moves the calendar to today at the
            // requested time.
            notifTime.set(year, month, day, hour, minute)

            val now = Calendar.getInstance()

            // A positive difference means today's target time has already passed.
            var timeDiffMs = now.timeInMillis - notifTime.timeInMillis
            if(timeDiffMs > 0) {
                // Time left until the same clock time tomorrow, for example now 10:30 and target
                // 09:00 gives 24h minus 1h30 = 22h30.
                timeDiffMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS) - timeDiffMs
            } else {
                // The target is still ahead today, so the delay is simply the remaining time, for
                // example target 11:00 at 10:30 gives 30 minutes.
                timeDiffMs = -timeDiffMs
            }
            val oneHourMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)
            // With the 11:00 example the 30 minutes become 24h30, so the first run lands tomorrow
            // at 11:00.
            if(timeDiffMs < oneHourMs) { // if difference is less than 60 minutes - schedule notification for tomorrow
                timeDiffMs += TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)
            }

            // Repeats every day after the initial delay, carrying the "default" type that `doWork`
            // dispatches on.
            val request = PeriodicWorkRequest.Builder(
                NotificationWorker::class.java,
                1,
                TimeUnit.DAYS
            )
                .setConstraints(constraints.build())
                .setInputData(
                    Data.Builder()
                        .putString("type", "default")
                        .putString("name", workerName)
                        .putString("action", notificationAction)
                        .build()
                )
            // The delay sets only the first run; later runs follow the one-day period and may
            // drift within WorkManager's scheduling window.
            request.setInitialDelay(timeDiffMs, TimeUnit.MILLISECONDS)
                .addTag("notificationWorker")
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                workerName,
                ExistingPeriodicWorkPolicy.REPLACE,
                request.build()
            )
        }

        /**
         * Uses a single fixed unique name, so calling this again restarts the hourly cycle instead
         * of adding a second one.
         */
        fun enqueueForcedPush(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                NotificationWorker::class.java,
                1,
                TimeUnit.HOURS
            )
                .setConstraints(Constraints.Builder().build())
                .setInputData(
                    Data.Builder()
                        .putString("type", "forcedPush")
                        .build()
                )
            // The linear one-minute backoff applies when `doWork` returns `retry`, for example
            // because the screen is off or locked, so the push is retried well before the next
            // hourly period.
            request.setInitialDelay(1, TimeUnit.HOURS)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1,
                    TimeUnit.MINUTES
                )
                .addTag("notificationWorker")
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "worker_forcedPush",
                ExistingPeriodicWorkPolicy.REPLACE,
                request.build()
            )
        }
    }

    /**
     * Builds the texts through the translator and passes them, with the entry's id, icon and
     * action, to the shared notification helper.
     */
    private fun showNotification(context: Context, notif: FPNotif) {
        var title = Translator.translate(notif.title, applicationContext)
        // Only entries without their own title (every entry except the Telegram and WhatsApp ones)
        // take the channel's generic title.
        if (title.isEmpty()) {
            when (notif.channel) {
                Scheduler.NotifChannel.IMPORTANT_NOTIFICATION -> title = Translator.translate("Important notification!", applicationContext)
                Scheduler.NotifChannel.FRIENDLY_REMINDER -> title = Translator.translate("Friendly reminder!", applicationContext)
            }
        }

        // Because the entry's fixed id is reused, showing an entry again replaces its previous
        // notification rather than adding another.
        AppUtils.showUniNotification(context, notif.action, Translator.translate("Other warnings", applicationContext), notif.notifId, notif.icon, title, Translator.translate(notif.description, applicationContext), Translator.translate(notif.buttonCaption, applicationContext))
    }

    /**
     * Returns false as soon as one gate fails: first the channel toggle, then the
     * category-specific condition.
     */
    private fun isNotificationEnabled(prefs: SharedPreferences, notif: FPNotif): Boolean {
        // check channel preferences
        when (notif.channel) {
            // Both channel toggles default to true, so a user who never changed them receives both
            // kinds.
            Scheduler.NotifChannel.IMPORTANT_NOTIFICATION -> if(!prefs.getBoolean("flutter.isShowImportantNotifications", true)) return false
            Scheduler.NotifChannel.FRIENDLY_REMINDER -> if(!prefs.getBoolean("flutter.isShowFriendlyReminders", true)) return false
        }

        // check notification timeouts
        val actionName = notif.action.removePrefix("action.")
        when (notif.type) {
            Scheduler.NotifCategory.TOOL -> {
                // The key is built from the action stem, for example "action.junkFiles" reads
                // "flutter.junkFilesTimeReminder"; a missing value reads as 0, which lets the
                // entry through.
                val startPeriod = prefs.getLong("flutter.${actionName}TimeReminder", 0)
                val now = System.currentTimeMillis()
                // A stored time in the future postpones the tool reminder until that moment
                // passes.
                if(now < startPeriod) return false
            }
            Scheduler.NotifCategory.CLEANER -> {
                // Defaults to false, so a cleaner entry appears only after its scanner flag has
                // been set to true.
                if(!prefs.getBoolean("flutter.scannerCanClean.$actionName",false)) return false
            }
        }

        return true
    }

    /**
     * All exceptions, including the non-null assertions on missing input, end in the catch block
     * as a reported failure.
     */
    override fun doWork(): Result {
        try {
            val type = inputData.getString("type")!!
            when (type) {
                    "default" -> {
                    val name = inputData.getString("name")!!
                    val action = inputData.getString("action")!!
                    val prefs = AppUtils.getPrefs(applicationContext)

                    // Before the app has completed its first start, the daily run finishes as a
                    // success without showing anything, and the next daily run tries again.
                    if (prefs.getBoolean("flutter.is_first_start", true)) {
                        Analytics.reportEvent("scheduled notif canceled (app not initialized): $name")
                        return Result.success()
                    } else if (!AppUtils.isAppInBackground(applicationContext)) {
                        Analytics.reportEvent("scheduled notif canceled (app in foreground): $name")
                        return Result.success()
                    } else {
                        Analytics.reportEvent("scheduled notif show: $name")
                        // The only supported action is "action.limitStats"; any other value ends
                        // the run through the catch block as a failure.
                        when (action) {
                            "action.limitStats" -> {
                                UsageStatsHelper.updateCurrentUsage(applicationContext)
                                // The usage update just above writes the value read here, so the
                                // notification shows the freshly computed total and falls back to
                                // "00h:00m" when nothing is stored.
                                val currentUsage = AppUtils.getPrefs(applicationContext).getString("flutter.current_usage", "00h:00m")
                                        ?: "00h:00m"
                                AppUtils.showUniNotification(applicationContext, "action.limitStats", Translator.translate("Screen time", applicationContext), 509, R.drawable.ic_screen_time, Translator.translate("Screen time today", applicationContext), currentUsage, Translator.translate("View report", applicationContext))
                            }
                            else -> {
                                throw Exception("Unsupported action $action")
                            }
                        }
                    }

                    // Reached only after a shown notification. The early returns above skip the
                    // limit enforcement, and the usage update made before it is shown.
                    enforceLimits(applicationContext)
                }
                "forcedPush" -> {
                    val prefs = AppUtils.getPrefs(applicationContext)

                    // Unlike the daily path, the forced-push checks mostly return `retry`, so the
                    // push is attempted again after the one-minute linear backoff.
                    if (prefs.getBoolean("flutter.is_first_start", true)) {
                        ErrorReporter.reportMessage("forced push delayed (app not initialized)")
                        return Result.retry()
                    } else {
                        // Of the forced-push checks, only this remote switch finishes as a success
                        // and skips the whole hour.
                        if(!prefs.getBoolean("flutter.forced_push_enabled", true)) {
                            Analytics.reportEvent("forced push disabled by remote config")
                            return Result.success()
                        }
                        // Screen on and keyguard unlocked are required as well, so the push is
                        // shown only while the user is actively on the device outside the app.
                        if (!AppUtils.isAppInBackground(applicationContext)) {
                            ErrorReporter.reportMessage("forced push canceled (app in foreground)")
                            return Result.retry()
                        }
                        if (!AppUtils.isScreenOn(applicationContext)) {
                            ErrorReporter.reportMessage("forced push delayed (screen off)")
                            return Result.retry()
                        }
                        if (AppUtils.isKeyguardLocked(applicationContext)) {
                            ErrorReporter.reportMessage("forced push delayed (screen locked)")
                            return Result.retry()
                        }

                        // With no stored id (default 0) or an id missing from the list, startIdx is
                        // null and the walk covers every entry from the first.
                        val lastId = prefs.getInt("flutter.lastFPNotifId", 0)
                        // walk the list cyclically, starting after the last shown notification
                        val startIdx = notifications.indices.firstOrNull { idx -> notifications[idx].notifId == lastId }
                        // The walk starts just after the last shown entry, or at index 0 when no
                        // match was found.
                        var i = (startIdx ?: -1) + 1
                        // The bound stops one short of a full circle, so the entry shown last time
                        // is not picked again. For example, with the last id 817 at index 17, `i`
                        // runs from 18 to 34, which maps to indices 0 through 16.
                        while (i < (startIdx ?: 0) + notifications.size) {
                            // The modulo wraps the index back to the list start.
                            val notif = notifications[i % notifications.size]
                            if (isNotificationEnabled(prefs, notif)) {
                                // Stored before showing, so the next hourly run resumes after this
                                // entry even if the display call throws.
                                prefs.edit().putInt("flutter.lastFPNotifId", notif.notifId).apply()
                                Analytics.reportEvent("forced push show: ${notif.action}")
                                showNotification(applicationContext, notif)
                                break
                            }
                            // If no entry passes `isNotificationEnabled`, the loop ends without a
                            // notification and the run still counts as a success.
                            i++
                        }
                    }
                }
                else -> {
                    // Work enqueued with an unrecognised type is reported and ends as a failure
                    // through the catch below.
                    throw Exception("Unknown DS worker type: $type")
                }
            }

            // Reached after the daily notification with limit enforcement, or after a forced-push
            // walk whether or not it showed anything.
            return Result.success()
        } catch (ex: Throwable) {
            // Catches Throwable rather than Exception, so errors are reported too and converted
            // into `failure` instead of escaping to WorkManager.
            ErrorReporter.reportException(ex)
            return Result.failure()
        }
    }
}
