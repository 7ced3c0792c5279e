/*
 * Central controller for a session-recording SDK. A single instance is created lazily through the
 * nested holder; it exposes the tracking API and routes each call to static helpers for storage,
 * screen registration, element tracking, uploads and recording. Initialization checks the API key
 * and any stored block period, builds the uploader and screen recorder, starts tracking and video
 * recording, then registers memory, battery and connectivity callbacks. Touch events pass through
 * a bounded queue to a worker thread, while a memory-trim level of UI-hidden or above stops
 * recording and schedules the current session for upload. Static flags record whether
 * initialization finished and whether screen recording is active or stopped, and many public calls
 * check the initialized flag first, so calls made before init are ignored, queued or held.
 */
package core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.userattributes.Attribute;

public class SdkCore implements TrackingApi {
    /**
     * Set once initialize completes its setup and never set back to false in this class; it gates
     * screen registration, element tracking, tracked views and several setters.
     */
    private static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    /**
     * Shared flag that becomes true when startScreenRecording applies and false when
     * stopScreenRecording applies; it is exposed so other components can read or change it.
     */
    private static final AtomicBoolean recordingActive = new AtomicBoolean(false);
    /**
     * Assigned only inside createInstance, so it stays null until InstanceHolder is first loaded,
     * normally through getApi; every static accessor that calls getInstance depends on that having
     * happened.
     */
    private static SdkCore instance = null;

    /**
     * Held weakly so the SDK does not keep the Application alive; it is set at the end of a
     * successful initialize, and getApplicationContext falls back to a reflective lookup while it
     * is null or cleared.
     */
    private static WeakReference<Application> applicationRef;
    /**
     * Views registered by the host app, held weakly so they can still be collected; Vector
     * synchronizes each individual call.
     */
    private static Vector<WeakReference<View>> trackedViews = new Vector<>();
    /**
     * Bounded queue of touch events consumed by the worker thread. It is created lazily in
     * startWorkerThread with capacity 1000 and nulled by stopWorker, which makes enqueueTouch drop
     * events until tracking restarts.
     */
    private ArrayBlockingQueue eventQueue;
    /**
     * Runs an EventProcessor over eventQueue and is replaced when it is missing, interrupted or
     * dead.
     */
    private Thread workerThread;
    /**
     * Created during initialize, so it is null until then.
     */
    private ScreenRecorder screenRecorder;
    private SessionConfig config = SessionConfig.getInstance();
    /**
     * Created in initialize with the Application and started in registerReceivers; it is then used
     * for the user id and for pending, current and video-only uploads.
     */
    private SessionUploader uploader;
    /**
     * Set true when stopScreenRecording applies and false when startScreenRecording applies;
     * forceManualStop acts only while it is true.
     */
    private AtomicBoolean recordingStopped = new AtomicBoolean(Boolean.FALSE);
    /**
     * A single tracker instance is reused across registrations, so registerLifecycle can
     * unregister it before registering it again.
     */
    private final LifecycleTracker lifecycleTracker = new LifecycleTracker();
    /**
     * Holds manual mode, trigger mode, manual start state, tracking state and the upload mark,
     * which together gate recording and upload decisions.
     */
    private final SessionState sessionState = new SessionState();
    /**
     * Executor that receives the session upload task scheduled by onGoToBackground.
     */
    private final DelayedExecutor uploadExecutor = new DelayedExecutor(10);

    static {
        // Runs at class load, before initialize can store applicationRef, so both preference
        // stores are set up from the reflectively found Application. An exception is only printed,
        // so the class still finishes loading.
        try {
            Prefs.init(getApplicationContext());
            pro.userx.SdkSettings.init(getApplicationContext());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Private so the only instance comes from createInstance.
     */
    private SdkCore() {
    }

    /**
     * Lazy holder: the JVM initializes api once, thread-safely, on first access to this class, and
     * that initialization also assigns the static instance field.
     */
    public static class InstanceHolder {
        static final TrackingApi api = createInstance();
    }

    /**
     * Stores the new object in the static field before collecting device info, so getInstance
     * already returns it during that call.
     */
    private static SdkCore createInstance() {
        instance = new SdkCore();
        DeviceInfo.collect();
        return instance;
    }

    /**
     * Calls the hidden ActivityThread.currentApplication through reflection. Any failure,
     * including a missing class or method, yields null instead of an exception, and the null
     * second argument to invoke stands for no arguments.
     */
    private static Application getCurrentApplication() {
        Application application = null;
        try {
            application = (Application) ReflectionUtils.findClass("android.app.ActivityThread").getMethod("currentApplication").invoke(null, null);
        } catch (Exception e) {}
        return application;
    }

    /**
     * Returns null until InstanceHolder has been initialized; the static getters below assume it
     * has.
     */
    public static SdkCore getInstance() {
        return instance;
    }

    /**
     * Prefers the stored weak reference and falls back to the reflective lookup when the reference
     * is missing or cleared, so the result can still be null if both fail.
     */
    public static Application getApplicationContext() {
        WeakReference<Application> weakReference = applicationRef;
        return (weakReference == null || weakReference.get() == null) ? getCurrentApplication() : applicationRef.get();
    }

    public static VideoQuality getVideoQuality() {
        return getInstance().config.getVideoQuality();
    }

    /**
     * Uses the same SessionStorage.deleteSession call that uploadSessionData uses to discard an
     * unmarked trigger-mode session.
     */
    public static void deleteCachedSessions() {
        SessionStorage.deleteSession();
    }

    public static String getDeviceInfo() {
        return DeviceInfo.get();
    }

    /**
     * Routes a custom event three ways. It is dropped when the account is inactive, written
     * straight to session storage when the SDK is initialized and has a current activity, and
     * otherwise queued in PendingParams, which uploadSessionData flushes before closing a session.
     */
    private static void addClientParams(ClientParamsRequest clientParamsRequest) {
        if (!isAccountActive()) {
            SdkLog.info("UserX", "addClientParams not allowed!");
            return;
        }
        SdkLog.info("UserX", "addClientParams: " + clientParamsRequest.getName());
        Activity activity = ActivityTracker.getCurrentActivity();
        if (sdkInitialized.get() && activity != null) {
            SessionStorage.addClientParams(clientParamsRequest.getName(), clientParamsRequest.getAttributes());
            return;
        }
        // Kept until the SDK is initialized and an activity is available
        PendingParams.add(clientParamsRequest);
    }

    /**
     * Assumes initialize has created the uploader; uploadSession calls it only when Prefs reports
     * pending sessions.
     */
    private static void uploadPendingSessions() {
        getInstance().uploader.uploadPending();
    }

    /**
     * When the settings carry defaults, they overwrite the saved config and flags on every
     * initialize.
     */
    private static void applyDefaultConfigs() {
        if (pro.userx.SdkSettings.hasDefaults()) {
            SdkLog.info("UserX", "apply default configs");
            Prefs.saveConfig(pro.userx.SdkSettings.defaultConfig());
            Prefs.saveFlags(pro.userx.SdkSettings.defaultFlags());
        }
    }

    /**
     * With clear-on-update enabled, a changed app version wipes all stored prefs, including
     * registration and block data. The current version is saved in every case, so the next start
     * compares against it.
     */
    private static void syncAccountState() {
        if (pro.userx.SdkSettings.clearOnUpdate() && Prefs.getSavedAppVersion() != DeviceUtils.getAppVersion(getApplicationContext())) {
            Prefs.clear();
        }
        Prefs.saveAppVersion(DeviceUtils.getAppVersion(getApplicationContext()));
    }

    // Active only when registered and no block period is stored
    public static boolean isAccountActive() {
        if (Prefs.isRegistered()) {
            // Example: a registered device with a stored block duration of 0 gives true, one with
            // 300 gives false, and an unregistered device gives false whatever the duration.
            return Prefs.getBlockDuration() == 0L;
        }
        return Boolean.FALSE;
    }

    public static boolean isInitialized() {
        return sdkInitialized.get();
    }

    /**
     * Both public init methods end here. The apiKey must pass DeviceUtils.isApiKeyValid, and the
     * instance must already exist because the success path calls getInstance.
     */
    protected static void initialize(Application application, String apiKey, boolean manualMode, boolean triggerMode) {
        StringBuilder sb = new StringBuilder();
        sb.append("Start initialization");
        sb.append(manualMode ? ", manual mode" : "");
        sb.append(triggerMode ? ", trigger mode" : "");
        SdkLog.message(sb.toString());
        // An invalid key returns before any state changes, so a later call with a valid key can
        // still initialize.
        if (!DeviceUtils.isApiKeyValid(apiKey)) {
            SdkLog.message("ApiKey is not valid");
            return;
        }
        String warning = "UserX already initialized";
        // Reached only after the key passed the validity check; an empty key then produces this
        // warning instead of initializing.
        if (TextUtils.isEmpty(apiKey)) {
            warning = "ApiKey is empty";
        } else if (Prefs.getBlockDuration() <= 0 || Prefs.getSavedAppVersion() != DeviceUtils.getAppVersion(getApplicationContext()) || Prefs.getBlockStart() + Prefs.getBlockDuration() <= TimeUtils.now()) {
            // Not blocked, or the block period for this app version has passed
            if (!sdkInitialized.get()) {
                // Manual mode passes null, so the Application is resolved reflectively here.
                if (application == null) {
                    application = getCurrentApplication();
                }
                SdkCore sdk = getInstance();
                // The uploader and recorder must exist before registerCallbacks starts tracking
                // and video, and before sendUserData and registerReceivers use the uploader.
                sdk.uploader = new SessionUploader(application);
                sdk.screenRecorder = new ScreenRecorder();
                sdk.sessionState.setManualMode(manualMode);
                // Manual mode is kept in session state and also persisted in prefs.
                Prefs.setManualMode(manualMode);
                sdk.sessionState.setTriggerMode(triggerMode);
                // Set before the remaining steps so that setters, tracking and screen calls made
                // during them are accepted; a second initialize now takes the already-initialized
                // branch.
                sdkInitialized.set(Boolean.TRUE);
                syncAccountState();
                applyDefaultConfigs();
                // Starts tracking and video recording when sessionState allows them, and registers
                // the trim-memory callback.
                sdk.registerCallbacks(application);
                getInstance().sendUserData();
                // Stored only after the callbacks are registered, so calls made inside
                // registerCallbacks resolve the Application reflectively.
                applicationRef = new WeakReference<>(application);
                InitState.setInitialized(true);
                // Saves the key, starts the uploader and registers the receivers; exceptions there
                // are only logged, and the SDK stays marked as initialized.
                registerReceivers(apiKey);
                return;
            }
            warning = "UserX already initialized";
        } else {
            // Reached only when a positive block is stored for the same app version and has not
            // expired. Example: a start of 1000 and a duration of 500 keep the SDK inactive while
            // now is below 1500.
            warning = "The account is not active";
        }
        SdkLog.warn(warning);
    }

    /**
     * Closes the current session and hands its path to the uploader. In trigger mode the session
     * is kept only if markSessionForUpload was called; otherwise it is deleted first and the
     * upload covers earlier sessions. The mark is cleared afterwards, so each session must be
     * marked again.
     */
    public static void uploadSessionData(Context context) {
        SessionUploader.setUploadStarted(true);
        // Pending custom events are written before the session is closed, so they belong to it.
        PendingParams.flush();
        SdkCore sdk = getInstance();
        boolean triggerMode = sdk.sessionState.isTriggerMode();
        if (triggerMode) {
            SdkLog.info("UserX", "is in trigger mode");
            if (sdk.sessionState.isMarkedForUpload()) {
                SdkLog.info("UserX", "session marked to upload");
            } else {
                SdkLog.info("UserX", "not marked to upload, delete session and try to upload previous sessions");
                SessionStorage.deleteSession();
            }
        }
        String sessionPath = SessionStorage.closeSession(context, triggerMode);
        sdk.sessionState.setMarkedForUpload(false);
        try {
            // Upload failures are logged and not rethrown, so the background path that calls this
            // does not fail.
            sdk.uploader.upload(sessionPath);
        } catch (Exception e) {
            SdkLog.error("UserX", e);
        }
    }

    /**
     * Tracking and video start here. The component callback routes every trim-memory level into
     * onGoToBackground, and configuration changes and low-memory calls are ignored.
     */
    private void registerCallbacks(Application application) {
        startTracking();
        startVideoRecording();
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Marks the tracker as trimmed before the background handling decides whether to
                // stop and upload.
                lifecycleTracker.setTrimmed(true);
                SdkLog.info("UserX", "onTrimMemory level: " + level);
                onGoToBackground(level);
            }

            @Override
            public void onConfigurationChanged(Configuration configuration) {
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    /**
     * Releases the tracker state and unregisters the tracker when the Application can be found; if
     * it cannot be found, the callbacks stay registered.
     */
    private void unregisterLifecycle() {
        this.lifecycleTracker.release();
        Application application = getCurrentApplication();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this.lifecycleTracker);
        }
    }

    /**
     * Unregistering first keeps repeated calls from adding the same tracker twice, since the
     * Application keeps a list of callbacks. The tracker is then reset and given the current
     * options.
     */
    private void registerLifecycle(Application application) {
        application.unregisterActivityLifecycleCallbacks(this.lifecycleTracker);
        this.lifecycleTracker.reset();
        application.registerActivityLifecycleCallbacks(this.lifecycleTracker);
        this.lifecycleTracker.setOptions(config.getOptions());
        // An activity resumed before registration will not report onResume again, so it is
        // replayed to the tracker when one is current and the tracker is not yet active.
        Activity activity = ActivityTracker.getCurrentActivity();
        if (!this.lifecycleTracker.isActive() && activity != null) {
            this.lifecycleTracker.onActivityResumed(activity);
        }
    }

    /**
     * Runs last in initialize. It reinitializes Prefs with the resolved Application, saves the API
     * key, starts the uploader, and registers receivers for battery and connectivity changes.
     */
    private static void registerReceivers(String apiKey) {
        try {
            Application applicationContext = getApplicationContext();
            Prefs.init(applicationContext);
            Prefs.saveApiKey(apiKey);
            getInstance().uploader.start();
            // BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the last known
            // state right after registration.
            IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            applicationContext.registerReceiver(new BatteryReceiver(), batteryFilter);
            IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            applicationContext.registerReceiver(new ConnectivityReceiver(), connectivityFilter);
            SdkLog.message("End initialization");
            SessionStorage.trace("UserX.init end");
        } catch (Exception exc) {
            SdkLog.error("UserX", exc);
        }
    }

    // Trim levels of 20 (UI hidden) and above stop recording and hand the session to upload
    public void onGoToBackground(int level) {
        String tag = "UserX";
        SdkLog.info(tag, "onGoToBackground, memoryLevel: " + level);
        // RecordingEvents is told about every level; its result says whether the session holds a
        // recorded stream worth uploading.
        boolean hasStream = RecordingEvents.onBackground(level);
        Context applicationContext = getApplicationContext();
        // Example: level 15 (running critical) only reaches onBackground, while 20, 40, 60 or 80
        // stop recording; a null context skips the stop entirely.
        if (applicationContext != null && level >= 20) {
            // Passing false keeps the lifecycle callbacks registered. The surface, element,
            // activity and screen state are then cleared so a later session starts fresh.
            stopRecording(false);
            SurfaceRecorder.clear();
            ElementTracker.clear();
            ActivityTracker.clear();
            ScreenRegistry.reset();
            if (hasStream) {
                // The upload goes through uploadExecutor rather than running inside the trim
                // callback, using the context resolved above.
                this.uploadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploadSession(applicationContext);
                    }
                });
            } else {
                SdkLog.info(tag, "trimMemory with empty stream, upload session ignored");
                SdkLog.info(tag, "trying to upload video only");
                // Without a stream, only the video is offered to the uploader, and failures are
                // logged.
                try {
                    this.uploader.uploadVideo(true);
                } catch (Exception exc) {
                    SdkLog.error(tag, exc);
                }
            }
        }
    }

    /**
     * Sessions stored as pending are sent before the current one is closed and uploaded.
     */
    private void uploadSession(Context context) {
        SdkLog.info("UserX", "initiated data upload");
        if (Prefs.hasPendingSessions()) {
            uploadPendingSessions();
        }
        uploadSessionData(context);
    }

    /**
     * Returns the shared flag itself, so callers can change it as well as read it.
     */
    public static AtomicBoolean getRecordingActiveFlag() {
        return recordingActive;
    }

    /**
     * Needs an existing instance and returns that instance's mutable flag.
     */
    public static AtomicBoolean getRecordingStoppedFlag() {
        return getInstance().recordingStopped;
    }

    public static long getSessionCounter() {
        return getInstance().config.getSessionCounter();
    }

    public static int getQualityLevel() {
        return getInstance().config.getQualityLevel();
    }

    public static long getElapsedTime() {
        return getInstance().config.getElapsedTime();
    }

    public static long getRecordingInterval() {
        return getInstance().config.getRecordingInterval();
    }

    public static String currentUserId() {
        return getInstance().config.getUserId();
    }

    public static boolean isWifiOnly() {
        return getInstance().config.isWifiOnly();
    }

    public static boolean isTouchTracking() {
        return getInstance().config.isTouchTracking();
    }

    public static boolean isKeyboardTracking() {
        return getInstance().config.isKeyboardTracking();
    }

    public static boolean isScrollTracking() {
        return getInstance().config.isScrollTracking();
    }

    public static boolean isCrashTracking() {
        return getInstance().config.isCrashTracking();
    }

    public static boolean isAnrTracking() {
        return getInstance().config.isAnrTracking();
    }

    public static boolean isScreenRecordingEnabled() {
        return getInstance().config.isScreenRecordingEnabled();
    }

    public static boolean isSessionRecordingEnabled() {
        return getInstance().config.isSessionRecordingEnabled();
    }

    public static boolean isVideoRecording() {
        return getInstance().config.isVideoRecording();
    }

    public static boolean isUploading() {
        return getInstance().config.isUploading();
    }

    public static boolean isTrackingActive() {
        // Reads the static field directly, so like getInstance it depends on the holder class
        // having loaded.
        return instance.config.isTrackingActive();
    }

    public static TrackingApi getApi() {
        // The first call loads InstanceHolder and creates the singleton.
        return InstanceHolder.api;
    }

    @Override
    public void init(Application application, String apiKey, boolean triggerMode) {
        SessionStorage.trace("UserX.init start");
        // Automatic mode: manual mode is false and trigger mode is taken as given.
        initialize(application, apiKey, false, triggerMode);
    }

    @Override
    public void initManualMode(String apiKey) {
        SessionStorage.trace("UserX.init start (manual mode)");
        // Manual mode passes no Application and disables trigger mode; tracking then waits for
        // startSession.
        initialize(null, apiKey, true, false);
    }

    @Override
    public void startSession() {
        String tag = "UserX";
        String requestedMessage = "manual session start requested";
        String deniedMessage = "startSession not allowed";
        SdkLog.info(tag, requestedMessage);
        // canControlManually decides whether a manual start is accepted. On success the state is
        // marked as started before tracking begins, so the manual-start gate in startTracking and
        // startVideoRecording passes.
        if (this.sessionState.canControlManually()) {
            this.sessionState.onManualStart();
            startTracking();
            startVideoRecording();
            RecordingEvents.onSessionStarted();
            return;
        }
        SdkLog.info(tag, deniedMessage);
    }

    @Override
    public void stopSession() {
        SdkLog.info("UserX", "manual session stop requested");
        if (!this.sessionState.canControlManually()) {
            SdkLog.info("UserX", "stopSession not allowed");
            return;
        }
        // Listeners are notified first. Recording then stops with the lifecycle callbacks
        // unregistered, the session is closed outside trigger mode, storage is reset and tracking
        // is turned off.
        RecordingEvents.onSessionStopped();
        this.sessionState.onManualStop();
        stopRecording(true);
        SessionStorage.closeSession(getApplicationContext(), false);
        SessionStorage.reset();
        this.sessionState.setTracking(false);
    }

    /**
     * Allowed when the account is active and either automatic mode is on or a manual session has
     * been started. On success it marks tracking, ensures the worker thread and re-registers the
     * lifecycle callbacks.
     */
    public boolean startTracking() {
        if ((!this.sessionState.isManualMode() && isAccountActive()) || (isAccountActive() && this.sessionState.isManualMode() && this.sessionState.isManuallyStarted())) {
            this.sessionState.setTracking(true);
            startWorkerThread();
            registerLifecycle(getCurrentApplication());
            SdkLog.info("UserX", "tracking session started");
            return true;
        }
        SdkLog.info("UserX", "tracking session not allowed");
        return false;
    }

    @Override
    public void setTouchCapture(boolean enabled) {
        if (sdkInitialized.get()) {
            getInstance().config.setTouchCapture(enabled);
        }
    }

    @Override
    public void beginScreenRecording() {
        // postDelayed takes milliseconds. A zero or negative delay starts recording on the
        // caller's thread right away; otherwise the start runs later on the main thread.
        long delay = config.getStartDelay();
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScreenRecording();
                }
            }, delay);
        } else {
            startScreenRecording();
        }
    }

    @Override
    public void endScreenRecording() {
        // Passing true makes RecordingEvents hear about the stop once it is applied.
        stopScreenRecording(true);
    }

    /**
     * Requires tracking to be on, the same account and manual-start gate as startTracking (the
     * second condition is its negation), and screen recording allowed in sessionState. Each
     * refusal is logged and returns false.
     */
    public boolean startVideoRecording() {
        String message;
        if (!this.sessionState.isTracking()) {
            message = "Unable to start video recording without session recording!";
        } else if ((this.sessionState.isManualMode() || !isAccountActive()) && (!isAccountActive() || !this.sessionState.isManualMode() || !this.sessionState.isManuallyStarted())) {
            message = "video recording not allowed: session recording not allowed or manual start event not accepted";
        } else if (this.sessionState.isScreenRecordingAllowed()) {
            this.screenRecorder.start();
            SdkLog.info("UserX", "video recording started");
            return true;
        } else {
            message = "video recording not allowed: allowScreenRecording is false";
        }
        SdkLog.info("UserX", message);
        return false;
    }

    /**
     * An existing queue is kept across restarts. A new EventProcessor thread starts only when no
     * usable worker exists, so repeated calls reuse a live worker.
     */
    private void startWorkerThread() {
        if (this.eventQueue == null) {
            this.eventQueue = new ArrayBlockingQueue(1000);
        }
        Thread thread = this.workerThread;
        if (thread == null || thread.isInterrupted() || !this.workerThread.isAlive()) {
            Thread worker = new Thread(new EventProcessor(this.eventQueue));
            this.workerThread = worker;
            worker.start();
        }
    }

    /**
     * Interrupts the worker and discards queued events, but the queue is nulled only when a worker
     * existed. The thread field is kept, and startWorkerThread replaces it once it is interrupted
     * or dead.
     */
    private void stopWorker() {
        Thread thread = this.workerThread;
        if (thread != null) {
            thread.interrupt();
            ArrayBlockingQueue arrayBlockingQueue = this.eventQueue;
            if (arrayBlockingQueue != null) {
                arrayBlockingQueue.clear();
                this.eventQueue = null;
            }
        }
    }

    /**
     * Static so the background path can call it; it does nothing before the instance exists.
     * Passing true also removes the lifecycle callbacks, as stopSession does.
     */
    public static void stopRecording(boolean unregister) {
        SdkLog.info("UserX", "stopRecording requested");
        SdkCore sdk = getInstance();
        if (sdk != null) {
            // Relies on initialize having created the recorder.
            sdk.getScreenRecorder().stop();
            sdk.stopWorker();
            if (unregister) {
                sdk.unregisterLifecycle();
            }
        }
    }

    @Override
    public Bitmap takeScreenshot() {
        return ScreenshotProvider.capture();
    }

    @Override
    public void setMediumVideoQuality() {
        // Each quality setter updates the in-memory config and persists the enum's value, so the
        // choice survives restarts.
        SessionConfig currentConfig = getInstance().config;
        VideoQuality videoQuality = VideoQuality.MEDIUM;
        currentConfig.setVideoQuality(videoQuality);
        Prefs.saveVideoQuality(videoQuality.getValue());
    }

    @Override
    public void setLowVideoQuality() {
        SessionConfig currentConfig = getInstance().config;
        VideoQuality videoQuality = VideoQuality.LOW;
        currentConfig.setVideoQuality(videoQuality);
        Prefs.saveVideoQuality(videoQuality.getValue());
    }

    @Override
    public void setHighVideoQuality() {
        SessionConfig currentConfig = getInstance().config;
        VideoQuality videoQuality = VideoQuality.HIGH;
        currentConfig.setVideoQuality(videoQuality);
        Prefs.saveVideoQuality(videoQuality.getValue());
    }

    @Override
    public void setLogcatCapture(boolean enabled) {
        getInstance().config.setLogcatCapture(enabled);
    }

    @Override
    public void setWifiOnly(boolean enabled) {
        getInstance().config.setWifiOnly(enabled);
    }

    @Override
    public void setDialogCapture(boolean enabled) {
        getInstance().config.setDialogCapture(enabled);
    }

    @Override
    public void setDebugLogging(boolean enabled) {
        config.setDebugLogging(enabled);
    }

    @Override
    public void setRecordingLimit(int limit) {
        SessionConfig currentConfig = getInstance().config;
        // The int limit is widened to long for both the config and prefs.
        long value = limit;
        currentConfig.setRecordingLimit(value);
        Prefs.saveRecordingLimit(value);
    }

    @Override
    public void setRenderCapture(boolean enabled) {
        getInstance().config.setRenderCapture(enabled);
    }

    @Override
    public void setScrollCapture(boolean enabled) {
        // Like the touch, crash and keyboard setters, this ignores calls made before
        // initialization; most other setters apply at any time.
        if (sdkInitialized.get()) {
            getInstance().config.setScrollCapture(enabled);
        }
    }

    @Override
    public void setNetworkCapture(boolean enabled) {
        getInstance().config.setNetworkCapture(enabled);
    }

    @Override
    public void setFrameRate(int frameRate) {
        getInstance().config.setFrameRate(frameRate);
    }

    @Override
    public void setCrashCapture(boolean enabled) {
        if (sdkInitialized.get()) {
            getInstance().config.setCrashCapture(enabled);
        }
    }

    @Override
    public void setKeyboardCapture(boolean enabled) {
        if (sdkInitialized.get()) {
            getInstance().config.setKeyboardCapture(enabled);
        }
    }

    @Override
    public void setAutoScreenTracking(boolean enabled) {
        ScreenRegistry.setAutoTracking(enabled);
    }

    @Override
    public void setUploadTimeout(long timeout) {
        config.setUploadTimeout(timeout);
    }

    @Override
    public void setMinSessionLength(long length) {
        config.setMinSessionLength(length);
    }

    @Override
    public void setMinDuration(long duration) {
        RecordingParams.minDuration = duration;
    }

    @Override
    public void setFragmentCapture(boolean enabled) {
        config.setFragmentCapture(enabled);
    }

    @Override
    public void setMaskInputs(boolean enabled) {
        WebTracker.maskInputs.set(enabled);
    }

    @Override
    public void setMaskImages(boolean enabled) {
        WebTracker.maskImages.set(enabled);
    }

    @Override
    public void setMaskText(boolean enabled) {
        WebTracker.maskText.set(enabled);
    }

    @Override
    public void setWebViewDelay(long delay) {
        WebTracker.delay = delay;
    }

    @Override
    public void setFragmentTracking(boolean enabled) {
        ScreenRegistry.setFragmentTracking(enabled);
    }

    @Override
    @Deprecated
    public void startScreenForClass(Class screenClass, String title) {
        // A null title falls back to the class's simple name.
        startScreen(title == null ? screenClass.getSimpleName() : title);
    }

    @Override
    @Deprecated
    public void startScreenForClasses(Class screenClass, String title, Class parentClass, String parentTitle) {
        startScreen(title == null ? screenClass.getSimpleName() : title);
    }

    @Override
    @Deprecated
    public void startScreenClass(Class screenClass) {
        startScreen(screenClass.getSimpleName());
    }

    @Override
    public void startScreen(String title) {
        if (!sdkInitialized.get()) {
            // Before init, the title is held by ScreenRegistry instead of being registered.
            SdkLog.info("UserX", "Screen registration holded, UserX not initialed or no valid activity. Title: " + title);
            ScreenRegistry.holdScreen(title);
            return;
        }
        ScreenRegistry.startScreen(title);
    }

    @Override
    public void excludeScreens(Class... screenClasses) {
        ScreenRegistry.excludeScreens(screenClasses);
    }

    @Override
    @Deprecated
    public void startScreenObject(Object screen) {
        startScreenForObject(screen, null);
    }

    @Override
    @Deprecated
    public void startScreenForObject(Object screen, String title) {
        // A null or empty title falls back to the object's simple class name, while the
        // class-based variants check only for null.
        startScreen(TextUtils.isEmpty(title) ? screen.getClass().getSimpleName() : title);
    }

    @Override
    public void setUserAttributes(Attribute... attributes) {
        // Null or empty arrays are only logged, and nothing is stored.
        if (attributes == null || attributes.length == 0) {
            SdkLog.info("UserX", "received empty user attributes");
        } else {
            SdkLog.info("UserX", "received user attributes");
            SessionStorage.setAttributes(attributes);
        }
    }

    @Override
    public void registerObject(Object target, int id) {
        ObjectRegistry.register(target, id);
    }

    @Override
    public void setUserId(String userId) {
        // Stored in the config and the current session even before init, but sent onward only once
        // initialized; initialize sends user data itself.
        getInstance().config.setUserId(userId);
        SessionStorage.setUserId(userId);
        if (sdkInitialized.get()) {
            sendUserData();
        }
    }

    @Override
    public String getDeviceSessionsUrl() {
        // Built by joining the configured console URL, the by-device path and the stored external
        // id.
        return pro.userx.SdkSettings.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + Prefs.getExternalId();
    }

    @Override
    public String getUserId() {
        return getInstance().config.getUserId();
    }

    @Override
    public String getSessionUrl() {
        // Returns null while there is no activity id yet.
        if (ActivityTracker.getActivityId() != null) {
            return pro.userx.SdkSettings.getConsoleUrlFor(null) + "console/videosessions/singleSession?activityId=" + ActivityTracker.getActivityId();
        }
        return null;
    }

    @Override
    public void setThirdPartyId(ThirdPartyId thirdPartyId, String value) {
        Prefs.saveThirdPartyId(thirdPartyId, value);
    }

    @Override
    public void setBitrate(int bitrate) {
        config.setBitrate(bitrate);
    }

    @Override
    public void clearRegisteredObjects() {
        ObjectRegistry.clear();
    }

    @Override
    public void markSessionForUpload() {
        SdkLog.info("UserX", "mark session to upload");
        // Read and cleared by uploadSessionData in trigger mode; without the mark, the next
        // trigger-mode upload deletes the session.
        this.sessionState.setMarkedForUpload(true);
    }

    @Override
    public boolean isEnabled() {
        return Prefs.isEnabled();
    }

    @Override
    public void clearTrackedViews() {
        if (sdkInitialized.get()) {
            // Before init, the clear is ignored.
            trackedViews.clear();
        }
    }

    @Override
    public void removeTrackedViews(View... views) {
        if (sdkInitialized.get()) {
            for (View view : views) {
                removeTrackedView(view);
            }
        }
    }

    @Override
    public void addTrackedViews(View... views) {
        if (sdkInitialized.get()) {
            // Existing entries for the same views are removed first, so each view appears once,
            // and cleared references are purged along the way.
            removeTrackedViews(views);
            for (View view : views) {
                trackedViews.add(new WeakReference<>(view));
            }
        }
    }

    @Override
    public void enableTestMode() {
        config.setTestMode(true);
    }

    @Override
    public void trackWithDelay(Object target, long delay) {
        if (sdkInitialized.get()) {
            // Uses ElementTracker's default enabled flag.
            track(target, delay, ElementTracker.trackByDefault);
        }
    }

    @Override
    public void trackDefault(Object target) {
        if (sdkInitialized.get()) {
            // The default variants pass a fixed delay of 1000.
            track(target, 1000, ElementTracker.trackByDefault);
        }
    }

    @Override
    public void track(Object target, long delay, boolean enabled) {
        // Unlike the other track methods, this one is not gated on initialization.
        ElementTracker.track(target, delay, enabled);
    }

    @Override
    public void trackElement(Object target, long delay) {
        if (sdkInitialized.get()) {
            ElementTracker.trackElement(target, delay);
        }
    }

    @Override
    public void trackPair(Object first, Object second, long delay) {
        if (sdkInitialized.get()) {
            ElementTracker.trackPair(first, second, delay);
        }
    }

    @Override
    public void trackPairDefault(Object first, Object second) {
        if (sdkInitialized.get()) {
            trackPair(first, second, 1000);
        }
    }

    @Override
    public void trackIndexed(int index, Object target, long delay) {
        if (sdkInitialized.get()) {
            ElementTracker.trackIndexed(index, target, delay);
        }
    }

    @Override
    public void trackElementDefault(Object target) {
        if (sdkInitialized.get()) {
            trackElement(target, 1000);
        }
    }

    @Override
    public void trackIndexedDefault(int index, Object target) {
        if (sdkInitialized.get()) {
            trackIndexed(index, target, 1000);
        }
    }

    public void enqueueTouch(TouchTarget touchTarget, TouchInfo touchInfo, TouchData touchData) throws InterruptedException {
        ArrayBlockingQueue arrayBlockingQueue = this.eventQueue;
        if (arrayBlockingQueue != null) {
            // put blocks while the queue holds 1000 events, until the worker takes one, and throws
            // if the waiting thread is interrupted. Events are dropped silently while no queue
            // exists.
            arrayBlockingQueue.put(new pro.userx.Event(pro.userx.EventType.TOUCH, touchData, touchTarget, touchInfo));
        }
    }

    @Override
    public void removeTrackedView(View view) {
        if (!sdkInitialized.get()) {
            return;
        }
        // Also drops references whose views were already collected
        Iterator it = getTrackedViews().iterator();
        while (it.hasNext()) {
            View trackedView = (View) ((WeakReference) it.next()).get();
            // With a null view, only cleared references are removed, so addTrackedView(null) just
            // purges.
            if (trackedView == null || trackedView == view) {
                it.remove();
            }
        }
    }

    @Override
    public void addTrackedView(View view) {
        if (!sdkInitialized.get()) {
            return;
        }
        removeTrackedView(view);
        // Null views are not stored.
        if (view != null) {
            trackedViews.add(new WeakReference<>(view));
        }
    }

    /**
     * Returns the live shared vector rather than a copy.
     */
    public static Vector<WeakReference<View>> getTrackedViews() {
        return trackedViews;
    }

    @Override
    public void trackWebView(WebView webView, String... urls) {
        if (sdkInitialized.get()) {
            WebTracker.track(webView, urls);
        }
    }

    @Override
    public void addSurfaceView(SurfaceView surfaceView) {
        // Null surfaces are ignored.
        if (surfaceView != null) {
            SurfaceRecorder.addSurface(surfaceView);
        }
    }

    @Override
    public void addSurfaceViewFrom(View view) {
        // Looks for a SurfaceView among the view's children; nothing happens if none is found.
        View surfaceView = ViewUtils.findChild(view, SurfaceView.class);
        if (surfaceView != null) {
            SurfaceRecorder.addSurface((SurfaceView) surfaceView);
        }
    }

    @Override
    public void setWebViewUrls(String... urls) {
        WebTracker.setUrls(urls);
    }

    /**
     * Acts only after a stop has already been applied. It repeats the recorder stop without
     * notification and then fires onVideoStopped itself outside manual mode; in manual mode
     * stopScreenRecording refuses, so nothing stops again.
     */
    public void forceManualStop() {
        SdkCore sdk = getInstance();
        AtomicBoolean stopped = sdk.recordingStopped;
        if (stopped != null && stopped.get()) {
            SdkLog.info("UserX", "force manual stop");
            sdk.stopScreenRecording(false);
            if (!this.sessionState.isManualMode()) {
                RecordingEvents.onVideoStopped();
            }
        }
    }

    public void sendUserData() {
        // Requires the uploader created by initialize.
        this.uploader.sendUserId();
    }

    /**
     * Refused in manual mode; otherwise applied only when the SDK is initialized and prefs allow
     * video, setting stopped to true and active to false. Passing false for notify lets
     * forceManualStop control the event.
     */
    public void stopScreenRecording(boolean notify) {
        String tag = "UserX";
        SdkLog.info(tag, "stopScreenRecording requested");
        if (this.sessionState.isManualMode()) {
            SdkLog.info(tag, "Manual video recording not allowed in manual session mode");
        } else if (sdkInitialized.get() && getInstance() != null && Prefs.isVideoAllowed()) {
            this.screenRecorder.stop();
            this.recordingStopped.set(Boolean.TRUE);
            getRecordingActiveFlag().set(Boolean.FALSE);
            SdkLog.info(tag, "stopScreenRecording applied");
            if (notify) {
                RecordingEvents.onVideoStopped();
            }
        }
    }

    /**
     * Mirrors stopScreenRecording. Listeners hear onVideoStarted first, and the flags change
     * before startVideoRecording runs its own tracking and permission checks.
     */
    private void startScreenRecording() {
        String tag = "UserX";
        SdkLog.info(tag, "startScreenRecording requested");
        if (this.sessionState.isManualMode()) {
            SdkLog.info(tag, "Manual video recording not allowed in manual session mode");
        } else if (sdkInitialized.get() && getInstance() != null && Prefs.isVideoAllowed()) {
            RecordingEvents.onVideoStarted();
            SdkLog.info(tag, "startScreenRecording applied");
            getRecordingStoppedFlag().set(Boolean.FALSE);
            getRecordingActiveFlag().set(Boolean.TRUE);
            startVideoRecording();
        }
    }

    public LifecycleTracker getLifecycleTracker() {
        return this.lifecycleTracker;
    }

    public SessionState getSessionState() {
        return this.sessionState;
    }

    public ScreenRecorder getScreenRecorder() {
        return this.screenRecorder;
    }

    @Override
    public void addEventWithAttributes(String name, HashMap<String, String> attributes) {
        // Each event method wraps its data in a ClientParamsRequest with the device id and the
        // same fixed second and third arguments, so add and log variants with equal arguments
        // build identical requests.
        addClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(getApplicationContext()), 0.0f, null, name, attributes));
    }

    @Override
    public void addEventWithAttribute(String name, String key, String value) {
        addClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(getApplicationContext()), 0.0f, null, name, key, value));
    }

    @Override
    public void logEventWithAttribute(String name, String key, String value) {
        addClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(getApplicationContext()), 0.0f, null, name, key, value));
    }

    @Override
    public void logEvent(String name) {
        addClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(getApplicationContext()), 0.0f, null, name));
    }

    @Override
    public void addEvent(String name) {
        addClientParams(new ClientParamsRequest(DeviceUtils.getDeviceId(getApplicationContext()), 0.0f, null, name));
    }

    @Override
    public void setAnrCapture(boolean enabled) {
        // Not gated on initialization.
        getInstance().config.setAnrCapture(enabled);
    }

    public void showRecordingOverlay() {
        // The overlay is shown only after initialization.
        if (sdkInitialized.get()) {
            WebTracker.showOverlay();
        }
    }
}
