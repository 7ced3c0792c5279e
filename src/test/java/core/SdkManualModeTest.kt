package core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        assertFalse(closed.exists())

        api.initManualMode(SdkCoreTest.KEY)
        assertTrue(SdkCore.isInitialized() && state.isManualMode && !state.isTracking)
        api.beginScreenRecording() // the session, not the app, drives video in manual mode
        assertFalse(SdkCore.getRecordingActiveFlag().get())
        api.startSession()
        assertTrue(state.isTracking && SdkCore.getInstance().screenRecorder.isRecording)
        val session = SessionStorage.currentFile()
        api.stopSession()
        assertFalse(state.isTracking || SdkCore.getInstance().screenRecorder.isRecording)
        assertEquals(listOf("session_start", "session_stop"), SdkCoreTest.names("marker", File(closed, session.name).readText()))
        server.stop()
    }
}
