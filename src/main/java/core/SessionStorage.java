package core;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import pro.userx.Event;
import pro.userx.userattributes.Attribute;

/**
 * The current session: a file under the app's files dir with one JSON object per line, each an
 * entry with its "type" and "time". Closing a session writes the user id and attributes to it and
 * moves it to the closed sessions, where it waits for upload.
 */
public class SessionStorage {
    private static File current;
    private static String userId;
    private static final Map<String, String> attributes = new HashMap<>();

    /**
     * The current session's file, named when first asked for after a reset.
     */
    public static synchronized File currentFile() {
        if (current == null) {
            File dir = new File(SdkCore.getApplicationContext().getFilesDir(), "sessions");
            dir.mkdirs();
            current = new File(dir, TimeUtils.now() + "-" + UUID.randomUUID() + ".jsonl");
        }
        return current;
    }

    /**
     * Where closed sessions wait for upload.
     */
    public static File closedDir(Context context) {
        return new File(context.getFilesDir(), "sessions/closed");
    }

    public static void addClientParams(String name, Map<String, String> eventAttributes) {
        Map<String, Object> entry = entry("event");
        entry.put("name", name);
        entry.put("attributes", new JSONObject(eventAttributes));
        write(entry);
    }

    public static void addScreen(String title) {
        Map<String, Object> entry = entry("screen");
        entry.put("name", title);
        write(entry);
    }

    public static void addEvent(Event event) {
        Map<String, Object> entry = entry(event.getType().name().toLowerCase(Locale.ROOT));
        entry.put("screen", ScreenRegistry.getCurrentScreen());
        entry.put("x", event.getTouchData().getX());
        entry.put("y", event.getTouchData().getY());
        entry.put("view", event.getTouchTarget().getViewClass());
        entry.put("viewId", event.getTouchTarget().getViewId());
        entry.put("action", event.getTouchInfo().getAction());
        entry.put("at", event.getTouchInfo().getTime());
        write(entry);
    }

    /**
     * A recording marker: session or video start or stop.
     */
    public static void addMarker(String name) {
        Map<String, Object> entry = entry("marker");
        entry.put("name", name);
        write(entry);
    }

    public static void trace(String message) {
        Map<String, Object> entry = entry("trace");
        entry.put("message", message);
        write(entry);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setAttributes(Attribute... userAttributes) {
        for (Attribute attribute : userAttributes) {
            attributes.put(attribute.getKey(), attribute.getValue());
        }
    }

    public static synchronized Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public static synchronized boolean hasEvents() {
        return currentFile().length() > 0;
    }

    /**
     * Moves the current session, with the user id and attributes, to the closed sessions and starts
     * a new one. Returns the closed session's path, or null when the session holds nothing.
     */
    public static synchronized String closeSession(Context context, boolean triggerMode) {
        File session = currentFile();
        if (!session.exists()) {
            return null;
        }
        SdkLog.info("UserX", "close session" + (triggerMode ? " in trigger mode" : ""));
        Map<String, Object> user = entry("user");
        user.put("id", userId);
        user.put("attributes", new JSONObject(attributes));
        write(user);
        File closed = new File(closedDir(context), session.getName());
        closed.getParentFile().mkdirs();
        session.renameTo(closed);
        Prefs.setPendingSessions(true);
        reset();
        return closed.getPath();
    }

    public static synchronized void deleteSession() {
        currentFile().delete();
    }

    /**
     * Starts a new session; its file is named when first used.
     */
    public static synchronized void reset() {
        current = null;
    }

    private static Map<String, Object> entry(String type) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("time", TimeUtils.now());
        return entry;
    }

    private static synchronized void write(Map<String, Object> entry) {
        try (Writer writer = new FileWriter(currentFile(), true)) {
            writer.write(new JSONObject(entry) + "\n");
        } catch (IOException e) {
            SdkLog.error("UserX", e);
        }
    }
}
