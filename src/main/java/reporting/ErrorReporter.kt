/*
 * A thin wrapper over android.util.Log that uses one tag, and reportException falls back to the
 * throwable's toString when no message is given.
 */
package reporting

import android.util.Log

/**
 * The app's one error and message log.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    fun reportException(e: Throwable, message: String? = null) {
        Log.e(TAG, message ?: e.toString(), e)
    }

    fun reportMessage(message: String) {
        Log.i(TAG, message)
    }

    fun reportWarning(message: String) {
        Log.w(TAG, message)
    }
}
