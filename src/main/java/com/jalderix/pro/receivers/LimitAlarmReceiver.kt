/*
 * Reapplies the usage limits through enforceLimits whenever this receiver fires, whatever the
 * intent holds, and reports any exception instead of letting it escape.
 */
package com.jalderix.pro.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import reporting.ErrorReporter
import app.usagestats.enforceLimits

class LimitAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            enforceLimits(context)
        } catch (e: Throwable) {
            ErrorReporter.reportException(e)
        }
    }
}
