package core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Keeps ActivityTracker on the resumed activity and tells ScreenRegistry of each resume. After a
 * trim sent the app to background, the next resume starts tracking and video again.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private boolean active;
    private boolean trimmed;
    private Map<String, Boolean> options;

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    /**
     * The capture options in force while this tracker is registered.
     */
    public void setOptions(Map<String, Boolean> options) {
        this.options = options;
    }

    /**
     * True while an activity is resumed.
     */
    public boolean isActive() {
        return active;
    }

    public void reset() {
        active = false;
        trimmed = false;
    }

    /**
     * Called as the tracker is unregistered. ActivityTracker follows resumes on its own and keeps
     * the current activity.
     */
    public void release() {
        active = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.onResumed(activity);
        if (trimmed) {
            // startTracking resets this tracker and replays this resume
            trimmed = false;
            SdkCore.getInstance().startTracking();
            SdkCore.getInstance().startVideoRecording();
            return;
        }
        active = true;
        ScreenRegistry.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        active = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
}
