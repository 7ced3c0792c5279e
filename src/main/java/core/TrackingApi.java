/*
 * Declares the SDK's whole set of operations as one interface, and the static facade calls through
 * the object that SdkCore.getApi returns: UserX.addEvent, for example, forwards to
 * addEventWithAttributes. The methods cover session control, capture and video switches, screen
 * naming, user identity, view and web tracking, and custom events. Every setter returns void, so
 * the caller gets no sign of whether a setting took effect.
 */
package core;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.userattributes.Attribute;

/**
 * The SDK's public API, as SdkCore implements it.
 */
public interface TrackingApi {
    /**
     * This form takes the Application and a trigger-mode flag, while initManualMode takes only the
     * key.
     */
    void init(Application application, String apiKey, boolean triggerMode);

    void initManualMode(String apiKey);

    void startSession();

    void stopSession();

    void setTouchCapture(boolean enabled);

    void beginScreenRecording();

    void endScreenRecording();

    Bitmap takeScreenshot();

    /**
     * Three preset setters take no argument, one for each level, and the VideoQuality enum lists
     * the same three levels.
     */
    void setMediumVideoQuality();

    void setLowVideoQuality();

    void setHighVideoQuality();

    void setLogcatCapture(boolean enabled);

    void setWifiOnly(boolean enabled);

    void setDialogCapture(boolean enabled);

    void setDebugLogging(boolean enabled);

    void setRecordingLimit(int limit);

    void setRenderCapture(boolean enabled);

    void setScrollCapture(boolean enabled);

    void setNetworkCapture(boolean enabled);

    void setFrameRate(int frameRate);

    void setCrashCapture(boolean enabled);

    void setKeyboardCapture(boolean enabled);

    void setAutoScreenTracking(boolean enabled);

    void setUploadTimeout(long timeout);

    void setMinSessionLength(long length);

    void setMinDuration(long duration);

    void setFragmentCapture(boolean enabled);

    void setMaskInputs(boolean enabled);

    void setMaskImages(boolean enabled);

    void setMaskText(boolean enabled);

    void setWebViewDelay(long delay);

    void setFragmentTracking(boolean enabled);

    /**
     * The deprecated screen-naming forms identify a screen by its class or by an object, while
     * startScreen takes only a title.
     */
    @Deprecated
    void startScreenForClass(Class screenClass, String title);

    @Deprecated
    void startScreenForClasses(Class screenClass, String title, Class parentClass, String parentTitle);

    @Deprecated
    void startScreenClass(Class screenClass);

    void startScreen(String title);

    void excludeScreens(Class... screenClasses);

    @Deprecated
    void startScreenObject(Object screen);

    @Deprecated
    void startScreenForObject(Object screen, String title);

    void setUserAttributes(Attribute... attributes);

    void registerObject(Object target, int id);

    void setUserId(String userId);

    String getDeviceSessionsUrl();

    String getUserId();

    String getSessionUrl();

    /**
     * The value is paired with one of the three ThirdPartyId kinds: ANALYTICS, ATTRIBUTION or
     * PUSH.
     */
    void setThirdPartyId(ThirdPartyId thirdPartyId, String value);

    void setBitrate(int bitrate);

    void clearRegisteredObjects();

    void markSessionForUpload();

    boolean isEnabled();

    void clearTrackedViews();

    void removeTrackedViews(View... views);

    void addTrackedViews(View... views);

    void enableTestMode();

    /**
     * The track family varies by shape: a single target or a pair, an optional leading index, and
     * an explicit delay or none, with the Default names being the forms without a delay.
     */
    void trackWithDelay(Object target, long delay);

    void trackDefault(Object target);

    void track(Object target, long delay, boolean enabled);

    void trackElement(Object target, long delay);

    void trackPair(Object first, Object second, long delay);

    void trackPairDefault(Object first, Object second);

    void trackIndexed(int index, Object target, long delay);

    void trackElementDefault(Object target);

    void trackIndexedDefault(int index, Object target);

    void removeTrackedView(View view);

    void addTrackedView(View view);

    /**
     * trackWebView takes the view and its URLs together and setWebViewUrls takes only URLs,
     * matching the shapes of WebTracker.track and WebTracker.setUrls.
     */
    void trackWebView(WebView webView, String... urls);

    void addSurfaceView(SurfaceView surfaceView);

    void addSurfaceViewFrom(View view);

    void setWebViewUrls(String... urls);

    /**
     * Events can be added under two sets of names, add and log, and the single-pair forms take one
     * key and value in place of a map.
     */
    void addEventWithAttributes(String name, HashMap<String, String> attributes);

    void addEventWithAttribute(String name, String key, String value);

    void logEventWithAttribute(String name, String key, String value);

    void logEvent(String name);

    void addEvent(String name);

    void setAnrCapture(boolean enabled);
}
