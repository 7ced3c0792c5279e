/*
 * Drives the SDK through its api, UserX and Analytics, and checks the results mostly in two
 * places: the JSON-lines file of the current session, read through entries and names, and what
 * SessionServer has received over HTTP. Whichever test runs first performs the shared init in
 * startOnce. That call also starts the server and saves, in companion fields, facts that can only
 * be seen at that moment. setUp then turns tracking and video back on before each test. Uploads
 * and touches finish off the test thread, so checks on them go through await.
 */
package core

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import app.support.Analytics
import com.yandex.metrica.YandexMetrica
import pro.userx.UserX
import pro.userx.server.model.request.ThirdPartyId
import pro.userx.server.model.response.VideoQuality
import pro.userx.userattributes.Attribute
import sdkserver.SessionServer
import java.nio.file.Files

/**
 * The SDK in automatic and trigger mode. SdkCore's state is static and lives as long as
 * Robolectric's sandbox, so every test shares one init, made by whichever test runs first; what
 * only that moment shows is kept for the tests. NATIVE graphics draws real pixels for takeScreenshot and gives this class
 * a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkCoreTest {
    /**
     * This is only a distinct class to pass to excludeScreens: its screen must never be written,
     * while the plain Activity set up next must be.
     */
    class ExcludedActivity : Activity()

    /**
     * A getter, so each use asks SdkCore again instead of keeping whatever existed when the test
     * instance was created.
     */
    private val api get() = SdkCore.getApi()

    @Before
    fun setUp() {
        /**
         * Only the first call does any work; later calls return at once, because the server field
         * is already set.
         */
        startOnce()
        // Robolectric makes a new Application per test: tracking registers on it, as at a resume
        // after a trim
        SdkCore.getInstance().startTracking()
        /**
         * Video is started again for every test: endScreenRecording and a UI_HIDDEN trim both
         * leave the recorder off, as the tests below check, and test order is not fixed.
         */
        SdkCore.getInstance().startVideoRecording()
    }

    @Test
    fun initWithAValidKeyStartsTheSdkAndABadKeyNothing() {
        // The field defaults to true, so this passes only if startOnce actually ran the bad-key
        // init and stored false.
        assertFalse(initializedByBadKey)
        assertTrue(SdkCore.isInitialized())
        assertTrue(Prefs.isRegistered())
        assertTrue(trackingAtInit)
        // The screen started before either init is written into the first session; equality rather
        // than contains means it must be the only screen there.
        assertEquals(listOf("Held"), names("screen", sessionAtInit))
        // refused before the key, recorded after it
        assertEquals(listOf("first"), names("event", sessionAtInit))
        // containsAll allows other receivers; the list was read from the shadow Application right
        // after the valid init.
        assertTrue(receivers.containsAll(listOf(BatteryReceiver::class.java, ConnectivityReceiver::class.java)))
        // True only if the closed session made before init reached the server within await's
        // limit, found by its trace text.
        assertTrue(waitingSentAtInit)
    }

    @Test
    fun eventsReachTheSession() {
        // An Activity is put on screen first, because the events are read back from the current
        // session file.
        Robolectric.buildActivity(Activity::class.java).setup()
        api.addEvent("plain")
        api.logEvent("logged")
        api.addEventWithAttribute("one", "k", "v")
        api.logEventWithAttribute("logged one", "k", "w")
        UserX.addEvent("many", hashMapOf("a" to "1"))
        Analytics.reportEvent("from app", mapOf("n" to 1))
        // The reporting SDK keeps each event as name, space, attributes; the trailing space
        // matches only this name.
        assertTrue(YandexMetrica.getReportedEvents().any { it.startsWith("from app ") })
        // Maps each event name to its attributes as JSON text; with a repeated name, the last
        // entry wins.
        val events = entries("event").associate { it.getString("name") to it.getJSONObject("attributes").toString() }
        assertEquals("{}", events["plain"])
        assertEquals("{}", events["logged"])
        assertEquals("{\"k\":\"v\"}", events["one"])
        assertEquals("{\"k\":\"w\"}", events["logged one"])
        assertEquals("{\"a\":\"1\"}", events["many"])
        // org.json getString coerces a number, so this passes whether the 1 was stored as a number
        // or as the string "1".
        assertEquals("1", JSONObject(events["from app"]!!).getString("n"))
    }

    @Test
    fun userDataGoesToTheServerAndUrlsFollowTheSettings() {
        api.setUserAttributes(Attribute("plan", "gold"))
        api.setUserId("user-7")
        assertEquals("user-7", api.userId)
        api.setThirdPartyId(ThirdPartyId.PUSH, "push-7")
        assertEquals("push-7", Prefs.getThirdPartyId(ThirdPartyId.PUSH))
        // The user upload is asynchronous; the server keeps each POST /users body as its own
        // numbered file, and the check polls until one carries both the id and the attribute.
        assertTrue(await {
            server.received("users").map(::JSONObject)
                .any { it.getString("userId") == "user-7" && it.getJSONObject("attributes").getString("plan") == "gold" }
        })

        // The base comes from the server_url meta-data that startServer set, so the port is the
        // live server's.
        val console = "http://127.0.0.1:${server.port}/console/videosessions/"
        assertEquals(console + "byDevice?externalId=" + Prefs.getExternalId(), api.deviceSessionsUrl)
        // sessionUrl is built from the activity id, so an Activity has to be set up before it is
        // compared.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(console + "singleSession?activityId=" + ActivityTracker.getActivityId(), api.sessionUrl)
    }

    @Test
    fun backgroundUploadsOnlyMarkedSessionsInTriggerMode() {
        Robolectric.buildActivity(Activity::class.java).setup()
        api.addEvent("marked")
        api.markSessionForUpload()
        // The trim goes to initApp, not to this test's Application, because the callback was
        // registered on the Application of the first init.
        initApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertFalse(SdkCore.getInstance().screenRecorder.isRecording)
        api.addEvent("pending") // no activity after the trim: written as the session uploads
        // the upload runs 10 s after the trim
        assertTrue(await { sessionNames().containsAll(listOf("marked", "pending")) })

        // A new Activity after the trim turns recording back on, as the next line checks.
        Robolectric.buildActivity(Activity::class.java).setup() // back from background
        assertTrue(SdkCore.getInstance().screenRecorder.isRecording)
        api.addEvent("unmarked")
        // The file is captured before the trim so that its removal can be awaited.
        val session = SessionStorage.currentFile()
        initApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // An unmarked session is dropped rather than uploaded: once its file is gone, no received
        // session holds the unmarked event.
        assertTrue(await { !session.exists() })
        assertFalse(sessionNames().contains("unmarked"))
    }

    @Test
    fun screensAreHeldBeforeInitExcludedOrWritten() {
        api.excludeScreens(ExcludedActivity::class.java)
        Robolectric.buildActivity(ExcludedActivity::class.java).setup()
        Robolectric.buildActivity(Activity::class.java).setup()
        api.startScreen("Checkout")
        val screens = names("screen")
        assertFalse(screens.contains("ExcludedActivity"))
        // takeLast because the session is shared across tests and setUp; the Activity screen comes
        // first, then the one started by hand.
        assertEquals(listOf("Activity", "Checkout"), screens.takeLast(2))
    }

    @Test
    fun recordingControlsQualityAndScreenshot() {
        val recorder = SdkCore.getInstance().screenRecorder
        api.beginScreenRecording()
        // Beginning sets the active flag, clears the stopped flag and starts the recorder; ending
        // reverses all three.
        assertTrue(SdkCore.getRecordingActiveFlag().get() && !SdkCore.getRecordingStoppedFlag().get() && recorder.isRecording)
        api.endScreenRecording()
        assertTrue(!SdkCore.getRecordingActiveFlag().get() && SdkCore.getRecordingStoppedFlag().get() && !recorder.isRecording)
        // takeLast(2) skips markers written earlier in the shared session; each begin or end
        // writes one marker.
        assertEquals(listOf("video_start", "video_stop"), names("marker").takeLast(2))

        // Each pair is a bound setter and the quality it should leave, checked both as the stored
        // value in Prefs and through SdkCore.
        val setters = listOf(api::setLowVideoQuality to VideoQuality.LOW, api::setMediumVideoQuality to VideoQuality.MEDIUM, api::setHighVideoQuality to VideoQuality.HIGH)
        for ((set, quality) in setters) {
            set()
            assertEquals(quality.value, Prefs.getVideoQuality())
            assertEquals(quality, SdkCore.getVideoQuality())
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(View(activity).apply { setBackgroundColor(Color.RED) })
        // Runs the pending main-looper work so that the red view is laid out and drawn before the
        // shot; the shot must match the decor view's width and have red at its centre.
        shadowOf(Looper.getMainLooper()).idle()
        val shot = api.takeScreenshot()
        assertEquals(activity.window.decorView.width, shot.width)
        assertEquals(Color.RED, shot.getPixel(shot.width / 2, shot.height / 2))
    }

    @Test
    fun trackedViewsRegistriesAndTouches() {
        val app = RuntimeEnvironment.getApplication()
        val (a, b, c) = listOf(View(app), View(app), View(app))
        val tracked = { SdkCore.getTrackedViews().map { it.get() } }
        api.addTrackedViews(a, b)
        api.addTrackedView(a)
        // Re-adding a moves it to the end instead of duplicating it: [a, b] becomes [b, a].
        assertEquals(listOf(b, a), tracked())
        api.removeTrackedView(a)
        assertEquals(listOf(b), tracked())
        api.addTrackedView(c)
        api.removeTrackedViews(b, c)
        assertEquals(emptyList<View>(), tracked())
        api.addTrackedViews(a, b)
        api.clearTrackedViews()
        assertEquals(emptyList<View>(), tracked())

        api.trackElementDefault(a)
        api.trackPairDefault(b, c)
        api.track(c, 0, false)
        assertTrue(ElementTracker.isTracked(a) && ElementTracker.isTracked(b))
        assertFalse(ElementTracker.isTracked(c))
        api.registerObject(a, 3)
        // Objects are looked up by the int they were registered with; after clearing, the same id
        // gives null.
        assertSame(a, ObjectRegistry.get(3))
        api.clearRegisteredObjects()
        assertNull(ObjectRegistry.get(3))

        SdkCore.getInstance().enqueueTouch(TouchTarget("Button", 12), TouchInfo(MotionEvent.ACTION_UP, 5L), TouchData(1f, 2f))
        // Touches are handled asynchronously; the written entry carries the target's view name and
        // id.
        assertTrue(await { entries("touch").any { it.getString("view") == "Button" && it.getInt("viewId") == 12 } })
    }

    companion object {
        /**
         * A key in UUID form that init accepts, unlike "not-a-key"; SdkManualModeTest uses it too.
         */
        const val KEY = "0f8fad5b-d9cb-469f-a165-70867728950e"
        /**
         * Besides holding the server, whether this is set is what startOnce uses to tell if the
         * init already happened.
         */
        lateinit var server: SessionServer
        /**
         * Each default is the opposite of what the first test asserts, so a startOnce that never
         * stored a value fails.
         */
        private var initializedByBadKey = true
        private var trackingAtInit = false
        /** The Application the SDK registered its trim callback on. */
        private lateinit var initApp: Application
        private var waitingSentAtInit = false
        private lateinit var receivers: List<Class<*>>
        private lateinit var sessionAtInit: String

        /** Starts a server stand-in and points the SDK's settings at it, before SdkCore reads them. */
        fun startServer(): SessionServer {
            val app = RuntimeEnvironment.getApplication()
            // Port 0 lets the OS pick a free port; received data goes to a new temporary folder.
            val started = SessionServer.start(0, Files.createTempDirectory("sdk-server").toFile())
            // Writes the server URL into the application's meta-data in place through the shadow
            // PackageManager, so the SDK finds it wherever it reads that meta-data.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
                .putString("pro.userx.server_url", "http://127.0.0.1:${started.port}/")
            return started
        }

        /** The init all tests share, with what only the steps around a first init show. */
        private fun startOnce() {
            if (::server.isInitialized) return
            val app = RuntimeEnvironment.getApplication()
            initApp = app
            server = startServer()
            UserX.addEvent("early", hashMapOf()) // no key saved yet: refused
            SessionStorage.trace("waiting before init") // a closed session for the uploader's start
            // Closes the traced session before any init, giving the uploader something to send as
            // soon as it starts.
            SessionStorage.closeSession(app, false)
            // Started before any init, so the SDK must hold this screen until a valid key arrives.
            SdkCore.getApi().startScreen("Held")
            SdkCore.getApi().init(app, "not-a-key", false)
            initializedByBadKey = SdkCore.isInitialized()
            SdkCore.getApi().init(app, KEY, true)
            // Read straight after init, before any Activity, to show that init alone starts
            // tracking and video.
            trackingAtInit = SdkCore.getInstance().sessionState.isTracking && SdkCore.getInstance().screenRecorder.isRecording
            receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass }
            // Waits here, while the moment is still fresh, for the pre-init session to be
            // uploaded; the result is kept for the first test.
            waitingSentAtInit = await { server.received("sessions").any { "waiting before init" in it } }
            Robolectric.buildActivity(Activity::class.java).setup()
            UserX.addEvent("first", hashMapOf())
            // Snapshot of the first session, read before any test can add to it.
            sessionAtInit = SessionStorage.currentFile().readText()
        }

        /** The entries of a type in session (JSON lines), by default the current session. */
        fun entries(type: String, session: String? = null): List<JSONObject> {
            // A missing session file counts as empty, giving an empty list.
            val text = session ?: SessionStorage.currentFile().let { if (it.exists()) it.readText() else "" }
            // Blank lines are skipped; any other line must be a JSON object with a "type", or
            // org.json throws.
            return text.lines().filter { it.isNotBlank() }.map(::JSONObject).filter { it.getString("type") == type }
        }

        fun names(type: String, session: String? = null) = entries(type, session).map { it.getString("name") }

        /**
         * Event names from every session the server has received, in file-name order.
         */
        private fun sessionNames() = server.received("sessions").flatMap { names("event", it) }

        /** Polls condition for up to 20 s. */
        fun await(condition: () -> Boolean): Boolean {
            // 400 polls 50 ms apart make the 20 s; a last check after the final sleep still counts
            // a condition that turns true at the very end.
            repeat(400) {
                if (condition()) return true
                Thread.sleep(50)
            }
            return condition()
        }
    }
}
