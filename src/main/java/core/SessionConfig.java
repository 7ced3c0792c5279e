/*
 * Holds one process-wide settings object, made when the class loads, whose fields SdkCore writes
 * through setters and reads through getters. getOptions copies five of the switches into a fresh
 * map, so setter calls made later leave a map already handed out unchanged. Fields start at the
 * Java defaults of false, 0 and null, except videoQuality.
 */
package core;

import java.util.HashMap;
import java.util.Map;

import pro.userx.server.model.response.VideoQuality;

/**
 * The settings SdkCore sets through its API and reads back. A capture setter and the tracking
 * getter of the same switch share one field; getters that nothing sets give plain defaults.
 */
public class SessionConfig {
    /**
     * Created during class initialization, which the JVM runs once, so every getInstance call
     * returns this same object.
     */
    private static final SessionConfig instance = new SessionConfig();

    /**
     * Written by setTouchCapture and read both by isTouchTracking and under the key touch in
     * getOptions; scroll and keyboard work the same way.
     */
    private boolean touchTracking;
    private boolean scrollTracking;
    /**
     * Crash and ANR switches are read only by their own getters and do not appear in getOptions.
     */
    private boolean crashTracking;
    private boolean keyboardTracking;
    private boolean anrTracking;
    private boolean wifiOnly;
    /**
     * Dialog and fragment switches have no getter; they are read only through getOptions.
     */
    private boolean dialogCapture;
    private boolean fragmentCapture;
    private boolean logcatCapture;
    private boolean networkCapture;
    private boolean renderCapture;
    private boolean debugLogging;
    private boolean testMode;
    private int bitrate;
    private int frameRate;
    private long recordingLimit;
    private long uploadTimeout;
    private long minSessionLength;
    private String userId;
    /**
     * Starts at MEDIUM, the one field with a non-default initial value.
     */
    private VideoQuality videoQuality = VideoQuality.MEDIUM;

    /**
     * A private constructor keeps instance as the only object of this class.
     */
    private SessionConfig() {
    }

    public static SessionConfig getInstance() {
        return instance;
    }

    /**
     * The capture switches, by name, as they stand now.
     */
    public Map<String, Boolean> getOptions() {
        // Each call builds a new HashMap of the kind LifecycleTracker.setOptions takes: with only
        // touch on, it holds touch=true and scroll, keyboard, dialog and fragment set to false.
        Map<String, Boolean> options = new HashMap<>();
        options.put("touch", touchTracking);
        options.put("scroll", scrollTracking);
        options.put("keyboard", keyboardTracking);
        options.put("dialog", dialogCapture);
        options.put("fragment", fragmentCapture);
        return options;
    }

    /**
     * A capture setter writes the field the matching tracking getter reads, so
     * setTouchCapture(true) makes isTouchTracking() return true.
     */
    public void setTouchCapture(boolean enabled) {
        touchTracking = enabled;
    }

    public boolean isTouchTracking() {
        return touchTracking;
    }

    public void setScrollCapture(boolean enabled) {
        scrollTracking = enabled;
    }

    public boolean isScrollTracking() {
        return scrollTracking;
    }

    public void setCrashCapture(boolean enabled) {
        crashTracking = enabled;
    }

    public boolean isCrashTracking() {
        return crashTracking;
    }

    public void setKeyboardCapture(boolean enabled) {
        keyboardTracking = enabled;
    }

    public boolean isKeyboardTracking() {
        return keyboardTracking;
    }

    public void setAnrCapture(boolean enabled) {
        anrTracking = enabled;
    }

    public boolean isAnrTracking() {
        return anrTracking;
    }

    public void setWifiOnly(boolean enabled) {
        wifiOnly = enabled;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setDialogCapture(boolean enabled) {
        dialogCapture = enabled;
    }

    public void setFragmentCapture(boolean enabled) {
        fragmentCapture = enabled;
    }

    public void setLogcatCapture(boolean enabled) {
        logcatCapture = enabled;
    }

    public void setNetworkCapture(boolean enabled) {
        networkCapture = enabled;
    }

    public void setRenderCapture(boolean enabled) {
        renderCapture = enabled;
    }

    public void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setRecordingLimit(long limit) {
        recordingLimit = limit;
    }

    public void setUploadTimeout(long timeout) {
        uploadTimeout = timeout;
    }

    public void setMinSessionLength(long length) {
        minSessionLength = length;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Null until setUserId is called.
     */
    public String getUserId() {
        return userId;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * Returns MEDIUM until setVideoQuality is called.
     */
    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    // Nothing sets the values below: they stay at their defaults.

    public long getSessionCounter() {
        return 0L;
    }

    public int getQualityLevel() {
        return 0;
    }

    public long getElapsedTime() {
        return 0L;
    }

    public long getRecordingInterval() {
        return 0L;
    }

    public long getStartDelay() {
        return 0L;
    }

    /**
     * Returns false whatever the capture switches or video quality hold.
     */
    public boolean isScreenRecordingEnabled() {
        return false;
    }

    public boolean isSessionRecordingEnabled() {
        return false;
    }

    public boolean isVideoRecording() {
        return false;
    }

    public boolean isUploading() {
        return false;
    }

    /**
     * Stays false even with touch, scroll or any other tracking switch on.
     */
    public boolean isTrackingActive() {
        return false;
    }
}
