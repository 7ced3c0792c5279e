package base

import android.app.Application
import androidx.work.Configuration
import app.usagestats.UsageStatsHelper
import com.jalderix.pro.workers.NotificationWorker

/**
 * Provides WorkManager's configuration, so WorkManager starts on demand, and starts the app's
 * background parts.
 */
open class BaseApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        UsageStatsHelper.updateCurrentUsage(this)
        NotificationWorker.enqueueForcedPush(this)
    }
}
