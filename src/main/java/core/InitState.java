package core;

/**
 * Whether SdkCore finished its initialization.
 */
public class InitState {
    private static boolean initialized = false;

    /**
     * The first time it is set, ActivityTracker starts following the application's resumes.
     */
    public static void setInitialized(boolean value) {
        if (value && !initialized) {
            ActivityTracker.follow(SdkCore.getApplicationContext());
        }
        initialized = value;
    }
}
