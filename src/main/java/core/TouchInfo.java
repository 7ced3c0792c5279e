package core;

/**
 * The kind of touch (a MotionEvent action) and when it happened.
 */
public class TouchInfo {
    private final int action;
    private final long time;

    public TouchInfo(int action, long time) {
        this.action = action;
        this.time = time;
    }

    public int getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }
}
