package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import pro.userx.server.model.request.ThirdPartyId;

/**
 * The SDK's state, kept in its own SharedPreferences file. Config and flags are JSON objects as
 * the server or the manifest defaults give them; a switch they do not name is on.
 */
public class Prefs {
    private static final String FILE = "sdk_core_prefs";
    private static final String API_KEY = "api_key";
    private static final String APP_VERSION = "app_version";
    private static final String BLOCK_START = "block_start";
    private static final String BLOCK_DURATION = "block_duration";
    private static final String MANUAL_MODE = "manual_mode";
    private static final String CONFIG = "config";
    private static final String FLAGS = "flags";
    private static final String VIDEO_QUALITY = "video_quality";
    private static final String RECORDING_LIMIT = "recording_limit";
    private static final String EXTERNAL_ID = "external_id";
    private static final String THIRD_PARTY_ID = "third_party_id_";
    private static final String PENDING_SESSIONS = "pending_sessions";

    private static SharedPreferences prefs;

    /**
     * A null context, as SdkCore's static block can pass before any application exists, is
     * ignored; SdkCore calls init again once it has one.
     */
    public static void init(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
    }

    /**
     * Saving a key registers the device.
     */
    public static void saveApiKey(String apiKey) {
        prefs.edit().putString(API_KEY, apiKey).apply();
    }

    /**
     * A saved key, or one SdkCore accepted in this process: a first init saves it only at its end,
     * after tracking asked whether the account is active.
     */
    public static boolean isRegistered() {
        return SdkCore.isInitialized() || prefs.getString(API_KEY, null) != null;
    }

    public static int getSavedAppVersion() {
        return prefs.getInt(APP_VERSION, 0);
    }

    public static void saveAppVersion(int version) {
        prefs.edit().putInt(APP_VERSION, version).apply();
    }

    public static long getBlockStart() {
        return prefs.getLong(BLOCK_START, 0L);
    }

    public static long getBlockDuration() {
        return prefs.getLong(BLOCK_DURATION, 0L);
    }

    public static void setManualMode(boolean manualMode) {
        prefs.edit().putBoolean(MANUAL_MODE, manualMode).apply();
    }

    public static void saveConfig(String config) {
        prefs.edit().putString(CONFIG, config).apply();
    }

    public static void saveFlags(String flags) {
        prefs.edit().putString(FLAGS, flags).apply();
    }

    /**
     * The config's "enabled" switch.
     */
    public static boolean isEnabled() {
        return readSwitch(prefs.getString(CONFIG, "{}"), "enabled");
    }

    /**
     * The flags' "video" switch.
     */
    public static boolean isVideoAllowed() {
        return readSwitch(prefs.getString(FLAGS, "{}"), "video");
    }

    private static boolean readSwitch(String json, String name) {
        try {
            return new JSONObject(json).optBoolean(name, true);
        } catch (JSONException e) {
            SdkLog.error("UserX", e);
            return false;
        }
    }

    public static void saveVideoQuality(int quality) {
        prefs.edit().putInt(VIDEO_QUALITY, quality).apply();
    }

    public static int getVideoQuality() {
        return prefs.getInt(VIDEO_QUALITY, -1);
    }

    public static void saveRecordingLimit(long limit) {
        prefs.edit().putLong(RECORDING_LIMIT, limit).apply();
    }

    /**
     * The device's id for the server, a UUID made the first time it is asked for.
     */
    public static String getExternalId() {
        String id = prefs.getString(EXTERNAL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(EXTERNAL_ID, id).apply();
        }
        return id;
    }

    public static void saveThirdPartyId(ThirdPartyId thirdPartyId, String value) {
        prefs.edit().putString(THIRD_PARTY_ID + thirdPartyId.name(), value).apply();
    }

    public static String getThirdPartyId(ThirdPartyId thirdPartyId) {
        return prefs.getString(THIRD_PARTY_ID + thirdPartyId.name(), null);
    }

    /**
     * Whether closed sessions wait for upload.
     */
    public static boolean hasPendingSessions() {
        return prefs.getBoolean(PENDING_SESSIONS, false);
    }

    public static void setPendingSessions(boolean pending) {
        prefs.edit().putBoolean(PENDING_SESSIONS, pending).apply();
    }

    public static void clear() {
        prefs.edit().clear().apply();
    }
}
