package core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The resumed activity, weakly held, and an id made at each resume. From the SDK's init on it
 * follows resumes whether or not a session is tracked; only SdkCore clears it.
 */
public class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static String activityId;

    public static void follow(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                onResumed(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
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
