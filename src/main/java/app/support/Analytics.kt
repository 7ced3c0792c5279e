/*
 * Sends analytics events to both AppMetrica and UserX through a static companion object. init
 * activates AppMetrica, its activity tracking and push support, and stores a provider for the
 * application context. reportEvent needs that provider, so init must run first; each event also
 * carries a session id read from shared preferences and a running counter.
 */
package app.support

import android.app.Activity
import android.app.Application
import android.content.Context
import reporting.ErrorReporter
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush
import pro.userx.UserX

class Analytics private constructor() {
    companion object {
        private var initialised = false
        var contextProvider: (() -> Context)? = null
        /**
         * Incremented on every reportEvent call before anything can fail, so it counts attempts
         * rather than successful sends.
         */
        var eventId = 0
        /**
         * Once set, later failures in reportEvent are swallowed without being reported.
         */
        private var errorLogged = false
        fun init(app: Application) {
            // A repeated call only logs a warning, so the SDKs are activated at most once.
            if (initialised) {
                ErrorReporter.reportWarning("DSMetrica already initialised (native)")
                return
            }
            initialised = true

            contextProvider = {
                app.applicationContext
            }

            val configBuilder =
                YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY")

            YandexMetrica.activate(app.applicationContext, configBuilder.build())

            YandexMetrica.enableActivityAutoTracking(app)

            YandexMetricaPush.init(app.applicationContext)
        }

        fun reportAppOpen(activity: Activity) {
            ErrorReporter.reportMessage("DSMetrica: report app open")
            YandexMetrica.reportAppOpen(activity)
        }

        fun reportEvent(eventName: String, map: Map<String, Any>? = null) {
            try {
                eventId++
                val localContext = contextProvider!!.invoke()
                // This throws if init has not run, because contextProvider is still null, and the
                // catch below absorbs it. The session id is 0 when the preference is absent.
                val localSessionId = AppUtils.getPrefs(localContext).getLong("flutter.app_session_id", 0)

                val allData = mutableMapOf<String, Any>(
                    "session_id" to localSessionId,
                    "event_id_native" to eventId,
                ).apply {
                    // Caller entries are added after the two built-in keys, so a caller key named
                    // session_id or event_id_native replaces them.
                    if (map != null)
                        this.putAll(map)
                }

                // UserX receives every value as a string, so an event_id_native of 3 becomes "3";
                // AppMetrica below gets the original values.
                UserX.addEvent(eventName, allData.map { it.key to it.value.toString() }.toMap(HashMap<String, String>()))

                ErrorReporter.reportMessage("SCEventNative: $eventName $allData")

                YandexMetrica.reportEvent(eventName, allData)
            } catch (e: Throwable) {
                if (!errorLogged) {
                    errorLogged = true
                    ErrorReporter.reportException(e)
                }
            }
        }
    }
}
