package core;

import android.app.Application;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pro.userx.SdkSettings;

/**
 * The SDK's HTTP client of its server, at the URL of SdkSettings. Sessions go to sessions/NAME and
 * user data to users, each as a POST of JSON; a 2xx answer means the server took it. Background
 * work runs in order on one thread shared by all uploaders.
 */
public class SessionUploader {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile boolean uploadStarted = false;

    private final Application application;

    public SessionUploader(Application application) {
        this.application = application;
    }

    public static void setUploadStarted(boolean started) {
        uploadStarted = started;
    }

    /**
     * Sends the sessions that wait for upload, in the background.
     */
    public void start() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                uploadPending();
            }
        });
    }

    /**
     * Sends the waiting sessions, oldest first, until one fails.
     */
    public void uploadPending() {
        File[] waiting = SessionStorage.closedDir(this.application).listFiles();
        if (waiting == null) {
            return;
        }
        Arrays.sort(waiting);
        for (File session : waiting) {
            try {
                upload(session.getPath());
            } catch (IOException e) {
                SdkLog.error("UserX", e);
                return;
            }
        }
    }

    /**
     * Posts one session file and deletes it once the server accepted it; otherwise it stays
     * waiting. A null path (no session) sends nothing.
     */
    public void upload(String path) throws IOException {
        if (path == null) {
            return;
        }
        File session = new File(path);
        if (post("sessions/" + session.getName(), Files.readAllBytes(session.toPath()))) {
            session.delete();
        }
        File[] waiting = SessionStorage.closedDir(this.application).listFiles();
        Prefs.setPendingSessions(waiting != null && waiting.length > 0);
    }

    /**
     * Video comes from ScreenRecorder, which records none: there is nothing to send.
     */
    public void uploadVideo(boolean videoOnly) {
        SdkLog.info("UserX", "no video to upload");
    }

    /**
     * Posts the device's user id and attributes, in the background.
     */
    public void sendUserId() {
        Map<String, Object> user = new HashMap<>();
        user.put("deviceId", Prefs.getExternalId());
        user.put("userId", SdkCore.currentUserId());
        user.put("attributes", new JSONObject(SessionStorage.getAttributes()));
        final byte[] body = new JSONObject(user).toString().getBytes(StandardCharsets.UTF_8);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    post("users", body);
                } catch (IOException e) {
                    SdkLog.error("UserX", e);
                }
            }
        });
    }

    private static boolean post(String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SdkSettings.getConsoleUrl() + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            SdkLog.info("UserX", "POST " + path + ": " + code);
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }
}
