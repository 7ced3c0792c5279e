/*
 * Sets up the application process: attachBaseContext installs MultiDex before any other code runs.
 * onCreate then injects dependencies, starts analytics, registers BootReceiver at runtime and
 * hands the system UsageStatsManager to UsageStatsHelper, all before calling the base class
 * onCreate.
 */
package com.jalderix.pro

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.IntentFilter
import android.support.multidex.MultiDex
import app.support.Analytics
import app.usagestats.UsageStatsHelper
import base.BaseApplication
import com.jalderix.pro.receivers.BootReceiver
import di.Injector

class App : BaseApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        Injector.getInstance().getComponent().inject(this)
        Analytics.init(this)
        registerBootReceiver()
        UsageStatsHelper.setUsageStatsManager(getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        super.onCreate()
    }

    private fun registerBootReceiver() {
        val filter = IntentFilter("android.intent.action.BOOT_COMPLETED")
        registerReceiver(BootReceiver(), filter)
    }
}
