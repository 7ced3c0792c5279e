package core;

/**
 * Stand-in for the SDK's screen video capture, which is a renderer that cannot be had here. It
 * records nothing, only whether it runs.
 */
public class ScreenRecorder {
    private volatile boolean recording = false;

    public void start() {
        recording = true;
    }

    public void stop() {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }
}
