/*
 * Three quality levels, each carrying an int code from 0 for LOW up to 2 for HIGH.
 */
package pro.userx.server.model.response;

public enum VideoQuality {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
