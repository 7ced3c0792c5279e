/*
 * Android helpers shared across the app. They build notification channels and custom-layout
 * notifications, round-trip string lists through Java serialization and Base64, and query process,
 * lock and screen state. They also format durations, vibrate, start the main activity or
 * foreground service, and open the shared preferences file that Analytics and Translator read
 * "flutter." keys from.
 */
package app.support

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.view.Display
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.jalderix.pro.MainActivity
import com.jalderix.pro.R
import com.jalderix.pro.receivers.InternalReceiver
import com.jalderix.pro.services.ForegroundService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object AppUtils {
    fun createNotificationChannel(
        channelName: String,
        channelId: String,
        context: Context,
        importance: NotificationImportance = NotificationImportance.High
    ) {
        // Channels exist only from API 26, so below that nothing is created and the importance
        // argument has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importanceCode = when (importance) {
                NotificationImportance.Low -> {
                    NotificationManager.IMPORTANCE_LOW
                }
                NotificationImportance.High -> {
                    NotificationManager.IMPORTANCE_HIGH
                }
            }
            val channel = NotificationChannel(channelId, channelName, importanceCode)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showUniNotification(
        context: Context,
        action: String,
        notificationChannelName: String,
        notificationId: Int,
        @DrawableRes iconRes: Int,
        title: String,
        text: String,
        buttonText: String,
    ) {
        Analytics.reportEvent("creating uni notification: $action")

        // The same string serves as the channel id and the group key, so each notification id gets
        // its own channel, and that channel always uses the default High importance.
        val notificationIdStr = notificationId.toString()
        val extras = Bundle()
        // The notification id travels in the extras, so whoever handles the content intent can
        // tell which notification was tapped.
        extras.putInt("notification_id", notificationId)
        val contentIntent = InternalReceiver.createActivityIntent(context, action, extras)

        val contentView = RemoteViews(context.packageName, R.layout.layout_uni_notification)
        contentView.setTextViewText(R.id.sub_title, title)
        contentView.setImageViewResource(R.id.icon, iconRes)
        // With empty text, the details row is removed from the layout instead of being shown
        // blank.
        if (text.isEmpty()) {
            contentView.setViewVisibility(R.id.details, View.GONE)
        } else {
            contentView.setTextViewText(R.id.details, text)
        }
        contentView.setTextViewText(R.id.action, buttonText)

        // The channel must exist before notify, or the notification is not shown on API 26 and
        // above.
        createNotificationChannel(notificationChannelName, notificationIdStr, context)

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notificationIdStr)
                .setSmallIcon(R.drawable.notification)
                .setContent(contentView)
                .setGroup(notificationIdStr)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000))
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = NotificationManagerCompat.from(context)

        notificationManager.notify(notificationId, builder.build())
    }

    @Throws(IOException::class)
    fun decodeStringList(encodedList:String): List<String?> {
        try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(encodedList, Base64.DEFAULT))).use { ois -> return ois.readObject() as List<String?> }
        } catch (ex : ClassNotFoundException ) {
            throw IOException(ex)
        }
    }

    @Throws(IOException::class)
    fun encodeStringList(list: List<String>) : String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        ObjectOutputStream(byteArrayOutputStream).use { oos ->
            oos.writeObject(list)
            oos.flush()
        }

        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Returns false only when some process at foreground importance lists this package. The scan
     * continues over all processes after a match.
     */
    fun isAppInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in am.runningAppProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (activeProcess in process.pkgList) {
                    if (activeProcess == context.packageName) {
                        isInBackground = false
                    }
                }
            }
        }
        return isInBackground
    }

    fun isKeyguardLocked(context: Context): Boolean {
        val keyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        return keyguardManager.isKeyguardLocked
    }

    // screen on or screen off
    fun isScreenOn(context: Context): Boolean {
        // Any display in a state other than STATE_OFF counts as on, including dozing states. With
        // no displays, the result is false.
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        var screenOn = false
        for (display in dm.displays) {
            if (display.state != Display.STATE_OFF) {
                screenOn = true
            }
        }
        return screenOn
    }

    fun formatDuration(ms: Long): String {
        // Integer division, no zero padding. For example, 3,725,000 ms gives hours 1, minutes 62 %
        // 60 = 2, seconds 3725 % 60 = 5, so the result is "1h:2m:5s". 125,000 ms gives "2m:5s".
        val hours = ms / 3600000
        val minutes = ms / 60000 % 60
        val seconds = ms / 1000 % 60

        if (hours > 0) {
            return "${hours}h:${minutes}m:${seconds}s"
        } else {
            return "${minutes}m:${seconds}s"
        }
    }

    fun vibrate(context: Context) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // One 500 ms pulse; older APIs use the deprecated duration overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(500)
        }
    }

    fun openMainActivity(context: Context, action: String) {
        val openActivityIntent = MainActivity.createIntent(context, action, null)

        // createIntent may return null, in which case nothing is started.
        if (openActivityIntent != null) {
            context.startActivity(openActivityIntent)
        }
    }

    fun startForegroundService(applicationContext: Context) {
        val intent = Intent(applicationContext, ForegroundService::class.java)
        // On API 26 and above this uses startForegroundService, and the system expects the service
        // to call startForeground soon after. Older versions fall back to startService.
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }
}
