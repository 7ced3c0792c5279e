package core;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The current screen. A title started before initialization is held and started at the first
 * resume that follows; with automatic tracking, every other resume starts a screen named after
 * its activity, unless the activity's class is excluded.
 */
public class ScreenRegistry {
    private static final Set<Class> excluded = new HashSet<>();
    private static String heldTitle;
    private static String currentScreen;
    private static boolean autoTracking = true;
    private static boolean fragmentTracking = false;

    public static void holdScreen(String title) {
        heldTitle = title;
    }

    public static void startScreen(String title) {
        currentScreen = title;
        SessionStorage.addScreen(title);
    }

    public static String getCurrentScreen() {
        return currentScreen;
    }

    public static void excludeScreens(Class... screenClasses) {
        excluded.addAll(Arrays.asList(screenClasses));
    }

    public static void setAutoTracking(boolean enabled) {
        autoTracking = enabled;
    }

    public static void setFragmentTracking(boolean enabled) {
        fragmentTracking = enabled;
    }

    public static void onActivityResumed(Activity activity) {
        if (heldTitle != null) {
            String title = heldTitle;
            heldTitle = null;
            startScreen(title);
        } else if (autoTracking && !excluded.contains(activity.getClass())) {
            startScreen(activity.getClass().getSimpleName());
        }
    }

    public static void reset() {
        currentScreen = null;
    }
}
