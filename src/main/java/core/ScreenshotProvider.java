package core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenshotProvider {

    /**
     * Draws the current activity's window into a new Bitmap; null when no activity is current.
     */
    public static Bitmap capture() {
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
