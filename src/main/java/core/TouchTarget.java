package core;

/**
 * The view a touch hit: its class name and id.
 */
public class TouchTarget {
    private final String viewClass;
    private final int viewId;

    public TouchTarget(String viewClass, int viewId) {
        this.viewClass = viewClass;
        this.viewId = viewId;
    }

    public String getViewClass() {
        return viewClass;
    }

    public int getViewId() {
        return viewId;
    }
}
