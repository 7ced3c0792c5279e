package core;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The resumed activity, weakly held, and an id made at each resume. From the SDK's init on it
 * follows resumes whether or not a session is tracked; only SdkCore clears it.
 */
public class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static String activityId;

    /**
     * A LifecycleTracker of its own, which only keeps the resumed activity: its other callbacks
     * touch nothing but its own state.
     */
    public static void follow(Application application) {
        application.registerActivityLifecycleCallbacks(new LifecycleTracker() {
            @Override
            public void onActivityResumed(Activity activity) {
                onResumed(activity);
            }
        });
    }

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
