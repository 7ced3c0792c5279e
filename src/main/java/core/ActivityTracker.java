package core;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The resumed activity, weakly held, and an id made at each resume.
 */
public class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static String activityId;

    public static void onResumed(Activity activity) {
        current = new WeakReference<>(activity);
        activityId = UUID.randomUUID().toString();
    }

    public static Activity getCurrentActivity() {
        return current.get();
    }

    public static String getActivityId() {
        return activityId;
    }

    public static void clear() {
        current = new WeakReference<>(null);
        activityId = null;
    }
}
