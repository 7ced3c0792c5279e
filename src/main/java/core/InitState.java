package core;

/**
 * Whether SdkCore finished its initialization.
 */
public class InitState {
    private static boolean initialized = false;

    public static void setInitialized(boolean value) {
        initialized = value;
    }
}
