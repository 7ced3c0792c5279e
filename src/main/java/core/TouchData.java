package core;

/**
 * Where a touch landed, in window coordinates.
 */
public class TouchData {
    private final float x;
    private final float y;

    public TouchData(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
