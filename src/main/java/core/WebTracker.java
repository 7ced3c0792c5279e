/*
 * Holds process-wide web content settings and the web views and URLs to track, all in static
 * fields that every caller shares. track appends to both lists, but setUrls replaces only the URL
 * list, so URLs added through track are lost at the next setUrls. showOverlay works on its own and
 * adds a label to the current activity's window.
 */
package core;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Web content settings and the web views and URLs the app asked to track (views weakly held).
 */
public class WebTracker {
    public static final AtomicBoolean maskInputs = new AtomicBoolean(false);
    public static final AtomicBoolean maskImages = new AtomicBoolean(false);
    public static final AtomicBoolean maskText = new AtomicBoolean(false);
    public static long delay = 0L;

    private static final List<WeakReference<WebView>> webViews = new ArrayList<>();
    private static final List<String> urls = new ArrayList<>();

    public static synchronized void track(WebView webView, String... trackedUrls) {
        // Views are held weakly so that tracking does not keep them alive, but cleared references
        // stay in the list.
        webViews.add(new WeakReference<>(webView));
        urls.addAll(Arrays.asList(trackedUrls));
    }

    public static synchronized void setUrls(String... trackedUrls) {
        urls.clear();
        urls.addAll(Arrays.asList(trackedUrls));
    }

    /**
     * Puts a small "recording" label over the current activity, on its UI thread.
     */
    public static void showOverlay() {
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Views may only be changed on the UI thread, so the label is built there; the activity
        // itself is read on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView label = new TextView(activity);
                label.setText("recording");
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                // TOP or END gravity pins the wrap-content label to the top corner on the end
                // side, and each call adds another label.
                decor.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
        });
    }
}
