package com.jalderix.pro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.support.Analytics
import com.jalderix.pro.receivers.InternalReceiver
import io.flutter.embedding.android.FlutterActivity

/**
 * The launcher activity, which hosts the Flutter UI. Notifications open it with an action and the
 * extras of InternalReceiver.buildExtras.
 */
class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.reportAppOpen(this)
        handleExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExtras(intent)
    }

    /**
     * Closes the notification the intent came from and reports its event.
     */
    private fun handleExtras(intent: Intent) {
        val extras = intent.extras ?: return
        if (extras.containsKey(EXTRA_CLOSE)) {
            InternalReceiver.closeNotification(this, extras.getInt(EXTRA_CLOSE))
        }
        extras.getString(EXTRA_EVENT)?.let { Analytics.reportEvent(it) }
    }

    companion object {
        private const val EXTRA_CLOSE = "com.jalderix.pro.act1.close"
        private const val EXTRA_EVENT = "com.jalderix.pro.act1.event"

        fun createIntent(context: Context, action: String, extras: Bundle?): Intent? {
            val intent = Intent(context, MainActivity::class.java)
            intent.action = action
            if (extras != null) intent.putExtras(extras)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }
}
