package core;

/**
 * The session's modes and progress: manual or trigger mode, a manual start, tracking, and the
 * mark that lets a trigger-mode session upload.
 */
public class SessionState {
    private boolean manualMode;
    private boolean triggerMode;
    private boolean manuallyStarted;
    private boolean tracking;
    private boolean markedForUpload;

    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public void setTriggerMode(boolean triggerMode) {
        this.triggerMode = triggerMode;
    }

    public boolean isTriggerMode() {
        return triggerMode;
    }

    /**
     * Sessions are started and stopped by the app only in manual mode.
     */
    public boolean canControlManually() {
        return manualMode;
    }

    public void onManualStart() {
        manuallyStarted = true;
    }

    public void onManualStop() {
        manuallyStarted = false;
    }

    public boolean isManuallyStarted() {
        return manuallyStarted;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setMarkedForUpload(boolean marked) {
        markedForUpload = marked;
    }

    public boolean isMarkedForUpload() {
        return markedForUpload;
    }

    public boolean isScreenRecordingAllowed() {
        return Prefs.isVideoAllowed();
    }
}
