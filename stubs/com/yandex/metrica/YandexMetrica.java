// Stand-in for the AppMetrica analytics SDK, which can't be had here: it keeps and logs what it
// is given and sends nothing.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";
    private static final List<String> reportedEvents = Collections.synchronizedList(new ArrayList<String>());

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.getApiKey());
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking on for " + application.getPackageName());
    }

    public static void reportAppOpen(Activity activity) {
        Log.i(TAG, "app open " + activity.getClass().getName());
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, "event " + eventName + " " + attributes);
        reportedEvents.add(eventName + " " + attributes);
    }

    /**
     * The events reported so far, each as its name and attributes.
     */
    public static List<String> getReportedEvents() {
        return reportedEvents;
    }
}
