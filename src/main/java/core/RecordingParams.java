package core;

/**
 * Recording parameters set through the API.
 */
public class RecordingParams {
    /**
     * Shortest recording worth keeping, as passed to setMinDuration.
     */
    public static long minDuration = 0L;
}
