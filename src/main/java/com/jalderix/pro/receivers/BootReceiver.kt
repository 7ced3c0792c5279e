/*
 * Starts ForegroundService after the device boots; it accepts the standard boot-completed action
 * and two quick-boot actions and ignores other actions and null intents.
 */
package com.jalderix.pro.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.jalderix.pro.services.ForegroundService
import reporting.ErrorReporter

class BootReceiver : BroadcastReceiver() {
    private val quickBootAction = "android.intent.action.QUICKBOOT_POWERON"
    private val htcQuickBootAction = "com.htc.intent.action.QUICKBOOT_POWERON"
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return
        try {
            if (action == Intent.ACTION_BOOT_COMPLETED ||
                action.equals(quickBootAction) || action.equals(htcQuickBootAction)) {
                val serviceIntent = Intent(context, ForegroundService::class.java)
                // ContextCompat picks startForegroundService or startService by API level; a null
                // context throws here and is reported like any other failure.
                ContextCompat.startForegroundService(context!!.applicationContext, serviceIntent)
            }
        } catch (e: Throwable) {
            ErrorReporter.reportException(e, "BootReceiver for action=$action")
        }
    }
}
