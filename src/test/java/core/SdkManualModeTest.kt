/*
 * Checks that startSession and stopSession do nothing before initManualMode, and that after it
 * they start and stop tracking and video. The closed session file must then hold the start and
 * stop markers, the screen already on display and the events added in between. It starts its own
 * SessionServer through SdkCoreTest.startServer, since this sandbox has no shared init.
 */
package core

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Manual mode, in the default sandbox: SdkCoreTest's init in automatic mode lives in its own.
 */
@RunWith(RobolectricTestRunner::class)
class SdkManualModeTest {
    @Test
    fun manualModeStartsAndStopsTheSession() {
        val server = SdkCoreTest.startServer()
        val api = SdkCore.getApi()
        val state = SdkCore.getInstance().sessionState
        val closed = SessionStorage.closedDir(RuntimeEnvironment.getApplication())
        // not in manual mode: both refused
        api.startSession()
        api.stopSession()
        assertFalse(state.isTracking)
        // No closed-sessions folder exists, so the refused stop wrote nothing.
        assertFalse(closed.exists())

        api.initManualMode(SdkCoreTest.KEY)
        // Manual init leaves tracking off until startSession is called.
        assertTrue(SdkCore.isInitialized() && state.isManualMode && !state.isTracking)
        api.beginScreenRecording() // the session, not the app, drives video in manual mode
        assertFalse(SdkCore.getRecordingActiveFlag().get())
        Robolectric.buildActivity(Activity::class.java).setup() // on screen before the session
        api.startSession()
        assertTrue(state.isTracking && SdkCore.getInstance().screenRecorder.isRecording)
        // Taken before stopping: the closed session keeps this file name under the closed folder.
        val session = SessionStorage.currentFile()
        api.addEvent("cart opened")
        api.addEventWithAttribute("paid", "amount", "19.90")
        api.stopSession()
        assertFalse(state.isTracking || SdkCore.getInstance().screenRecorder.isRecording)
        val text = File(closed, session.name).readText()
        assertEquals(listOf("session_start", "session_stop"), SdkCoreTest.names("marker", text))
        // The Activity shown before the session began is written as the session's screen.
        assertEquals(listOf("Activity"), SdkCoreTest.names("screen", text))
        assertEquals(listOf("cart opened", "paid"), SdkCoreTest.names("event", text))
        server.stop()
    }
}
