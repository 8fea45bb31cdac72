package com.oblano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the portal's API (https://api.portal.example), which can't be had here: a small
 * HTTPS server on this machine's port 443 that keeps sessions, device bindings and chat
 * notifications in memory and answers what the app calls under /v1/. The JVM settings in pom.xml
 * point api.portal.example at this machine and give this server its certificate, which the app
 * trusts. What the portal's other parts do (sign-in, chat messages) are calls on this class.
 */
public final class PortalApi implements AutoCloseable {
    public static final String COOKIE = "__Host-triq_session_employee";

    /** A device binding, as the portal keeps it. */
    public static final class Device {
        public final String id = UUID.randomUUID().toString();
        public final String secret = UUID.randomUUID().toString().replace("-", "");
        public final String user;
        public final String installation;
        public final String token;
        public String deliveryMode = "";
        public String tone = "";

        Device(String user, String installation, String token) {
            this.user = user;
            this.installation = installation;
            this.token = token;
        }
    }

    private record Notice(String device, String user, String conversation, String title, String body) {
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code) {
            this.status = status;
            this.code = code;
        }
    }

    private final HttpsServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> csrf = new HashMap<>();
    private final Map<String, Notice> notices = new HashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<String> unregistered = new ArrayList<>();
    public final List<String> acknowledged = new ArrayList<>();
    /** Paths that this server lacks, as an older version would: they are answered 404 with a plain page. */
    public final Set<String> missing = new HashSet<>();

    public PortalApi() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** The portal's sign-in: returns the new session's cookie, "name=value". */
    public synchronized String signIn(String user) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        csrf.put(session, UUID.randomUUID().toString());
        return COOKIE + "=" + session;
    }

    /**
     * A chat message to a user: a notification for each device bound to the user. Returns, for each,
     * the data that FCM would carry to the phone.
     */
    public synchronized List<Map<String, String>> message(String user, String conversation, String title, String body) {
        List<Map<String, String>> pushes = new ArrayList<>();
        for (Device device : devices.values()) {
            if (!device.user.equals(user)) continue;
            String id = UUID.randomUUID().toString();
            notices.put(id, new Notice(device.id, user, conversation, title, body));
            pushes.add(Map.of("deviceId", device.id, "notificationId", id, "userId", user,
                    "conversationId", conversation));
        }
        return pushes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (missing.contains(exchange.getRequestURI().getPath().substring("/v1/".length()))) {
            byte[] page = "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        int status = 200;
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath().substring("/v1/".length()),
                    exchange.getRequestHeaders().getFirst("Cookie"),
                    exchange.getRequestHeaders().getFirst("X-CSRF-Token"),
                    body.isEmpty() ? null : new JSONObject(body));
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject(Map.of("error", Map.of("code", failure.code)));
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject(Map.of("error", Map.of("code", "bad_request")));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, String cookie, String token, JSONObject body) throws Exception {
        if (path.equals("me/android-push/delivery")) return delivery(body);
        String session = cookie == null || !cookie.startsWith(COOKIE + "=") ? "" : cookie.substring(COOKIE.length() + 1);
        String user = sessions.get(session);
        if (user == null) throw new Failure(401, "unauthorized");
        if (path.equals("auth/session")) {
            return new JSONObject()
                    .put("user", new JSONObject().put("id", user).put("mustChangePassword", false))
                    .put("csrfToken", csrf.get(session));
        }
        if (body == null || !csrf.get(session).equals(token)) throw new Failure(403, "csrf_invalid");
        switch (path) {
            case "me/android-push/register": {
                String installation = body.getString("installationId");
                devices.values().removeIf(device -> device.installation.equals(installation));
                Device device = new Device(user, installation, body.getString("token"));
                devices.put(device.id, device);
                return new JSONObject().put("userId", user).put("deviceId", device.id).put("secret", device.secret);
            }
            case "me/android-push/preferences": {
                Device device = devices.get(body.getString("deviceId"));
                if (device == null || !device.user.equals(user)) throw new Failure(404, "push_binding_invalid");
                device.deliveryMode = body.getString("deliveryMode");
                device.tone = body.getString("tone");
                return new JSONObject().put("deliveryMode", device.deliveryMode).put("channelId",
                        device.tone.equals("off") ? "triq_employee_silent_v1" : "triq_employee_" + device.tone + "_v2");
            }
            case "me/android-push/unregister": {
                String id = body.getString("deviceId");
                if (devices.remove(id) != null) unregistered.add(id);
                return new JSONObject();
            }
            default:
                throw new Failure(404, "not_found");
        }
    }

    private JSONObject delivery(JSONObject body) throws Exception {
        Device device = devices.get(body.getString("deviceId"));
        if (device == null || !device.secret.equals(body.getString("secret"))) throw new Failure(403, "push_secret_invalid");
        String id = body.getString("notificationId");
        Notice notice = notices.get(id);
        if (notice == null || !notice.device.equals(device.id)) throw new Failure(404, "notification_not_found");
        if (body.optBoolean("displayed")) acknowledged.add(id);
        return new JSONObject().put("show", true).put("userId", notice.user).put("portal", "employee")
                .put("notificationId", id).put("conversationId", notice.conversation)
                .put("title", notice.title).put("body", notice.body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
