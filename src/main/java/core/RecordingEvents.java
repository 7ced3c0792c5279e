package core;

/**
 * Writes the session and video start and stop markers to the session.
 */
public class RecordingEvents {

    public static void onSessionStarted() {
        SessionStorage.addMarker("session_start");
    }

    public static void onSessionStopped() {
        SessionStorage.addMarker("session_stop");
    }

    public static void onVideoStarted() {
        SessionStorage.addMarker("video_start");
    }

    public static void onVideoStopped() {
        SessionStorage.addMarker("video_stop");
    }

    /**
     * Returns whether the session holds any entry, and so has something to upload.
     */
    public static boolean onBackground(int level) {
        return SessionStorage.hasEvents();
    }
}
