package com.dortevex.vitmesh.stubs;

import com.dortevex.vitmesh.models.Hotspot;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the app's backend, which can't be had here. A small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that serves under /api only what the app calls, computed on
 * each request from its own setting and sessions:
 * GET /api/system/app_version.php, GET /api/session/discover and POST /api/session/connect.
 * The app reaches it through the "pref_backend_url" setting, set to {@link #baseUrl()}.
 */
public class BackendStub {

    /** The minimum version code it answers with; null answers success=false. */
    public volatile Integer latestAllowedAndroidAppVersion;
    public final List<Hotspot> sessions = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BackendStub(Integer latestAllowedAndroidAppVersion) throws IOException {
        this.latestAllowedAndroidAppVersion = latestAllowedAndroidAppVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/system/app_version.php", exchange -> {
            Integer version = this.latestAllowedAndroidAppVersion;
            if (version == null) {
                return new JSONObject().put("success", false).put("message", "No version is set");
            }
            return new JSONObject().put("success", true)
                    .put("data", new JSONObject().put("latest_allowed_android_app_version", version));
        });
        serve("/session/discover", exchange -> {
            JSONArray data = new JSONArray();
            for (Hotspot h : sessions) {
                data.put(new JSONObject().put("session_id", h.getSessionId())
                        .put("host_user_id", h.getHostUserId()).put("display_name", h.getDisplayName())
                        .put("avatar", h.getAvatar()).put("ssid", h.getSsid())
                        .put("passphrase", h.getPassphrase()).put("latitude", h.getLatitude())
                        .put("longitude", h.getLongitude()).put("distance_km", h.getDistanceKm()));
            }
            return new JSONObject().put("success", true).put("data", data);
        });
        serve("/session/connect", exchange -> {
            int id = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getInt("session_id");
            for (Hotspot h : sessions) {
                if (h.getSessionId() == id) {
                    return new JSONObject().put("success", true).put("message", "Connected to " + h.getSsid());
                }
            }
            return new JSONObject().put("success", false).put("message", "No session " + id);
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        JSONObject answer(HttpExchange exchange) throws Exception;
    }

    private void serve(String path, Answer answer) {
        server.createContext("/api" + path, exchange -> {
            int status = 200;
            byte[] body;
            try {
                body = answer.answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 400;
                body = ("{\"success\":false,\"message\":\"" + e.getClass().getSimpleName() + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
