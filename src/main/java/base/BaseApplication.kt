package base

import android.app.Application
import androidx.work.Configuration
import app.support.AppUtils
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
        AppUtils.startForegroundService(this)
        NotificationWorker.enqueueForcedPush(this)
    }
}
