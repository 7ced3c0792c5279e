package core;

public class TimeUtils {

    /**
     * Wall-clock time in milliseconds, as stored with events and block periods.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
