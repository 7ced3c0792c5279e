// Stand-in for the analytics SDK's server (core.SessionUploader talks to it): a small working
// replacement on the JDK's com.sun.net.httpserver that keeps what it receives in a folder.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /sessions/NAME keeps the body as FOLDER/sessions/NAME; POST /users keeps each body as
 * FOLDER/users/N.json. Both answer 200; anything else 404.
 */
public class SessionServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger users = new AtomicInteger();

    private SessionServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free one) keeping its data in folder.
     */
    public static SessionServer start(int port, File folder) throws IOException {
        SessionServer sessionServer = new SessionServer(port, folder);
        sessionServer.server.start();
        return sessionServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The contents of what was received as kind ("sessions" or "users"), by file name.
     */
    public List<String> received(String kind) throws IOException {
        List<String> contents = new ArrayList<>();
        File[] files = new File(folder, kind).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                contents.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return contents;
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File target = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.length == 3 && path[1].equals("sessions")) {
            target = new File(new File(folder, "sessions"), path[2]);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.length == 2 && path[1].equals("users")) {
            target = new File(new File(folder, "users"), String.format("%06d.json", users.incrementAndGet()));
        }
        if (target != null) {
            target.getParentFile().mkdirs();
            try (InputStream in = exchange.getRequestBody()) {
                Files.write(target.toPath(), in.readAllBytes());
            }
        }
        byte[] answer = (target != null ? "ok" : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(target != null ? 200 : 404, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Usage: SessionServer [port] [folder]; defaults 8765 and ./sdk-server-data.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "sdk-server-data");
        SessionServer sessionServer = start(port, folder);
        System.out.println("SessionServer on http://127.0.0.1:" + sessionServer.getPort() + "/, keeping data in " + folder.getAbsolutePath());
    }
}
