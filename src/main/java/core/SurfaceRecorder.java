package core;

import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The surface views the app asked to record, weakly held.
 */
public class SurfaceRecorder {
    private static final List<WeakReference<SurfaceView>> surfaces = new ArrayList<>();

    public static synchronized void addSurface(SurfaceView surfaceView) {
        surfaces.add(new WeakReference<>(surfaceView));
    }

    public static synchronized void clear() {
        surfaces.clear();
    }
}
