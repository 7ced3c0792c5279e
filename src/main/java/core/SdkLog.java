package core;

import android.util.Log;

/**
 * The SDK's log lines, all through android.util.Log. The untagged ones use the SDK's tag.
 */
public class SdkLog {
    private static final String TAG = "UserX";

    public static void message(String message) {
        Log.i(TAG, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String tag, Throwable error) {
        Log.e(tag, String.valueOf(error), error);
    }
}
