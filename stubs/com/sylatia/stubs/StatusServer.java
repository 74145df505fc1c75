/*
 * Stand-in for the SDK's status server, a billing service that is not rebuilt here. It holds
 * the projects registered on it and answers GET /<environment>/status?sdkKey=...&packageId=...
 * as the SDK asks it. It answers unpaid: subscriptionActive is false.
 */
package com.sylatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusServer {

    // "<environment>/<sdkKey>" to the package id the key is registered for
    private final Map<String, String> projects = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Binds to loopback on the given port, 0 for a free one. */
    public StatusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void register(String environment, String sdkKey, String packageId) {
        projects.put(environment.toLowerCase() + "/" + sdkKey, packageId);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected boolean subscriptionActive(String sdkKey, String packageId) {
        return false;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String sdkKey = query.get("sdkKey");
        String path = exchange.getRequestURI().getPath();
        String packageId = path.endsWith("/status")
                ? projects.get(path.substring(1, path.length() - "/status".length()) + "/" + sdkKey)
                : null;
        if (packageId == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("{\"projectActive\": " + packageId.equals(query.get("packageId"))
                + ", \"subscriptionActive\": " + subscriptionActive(sdkKey, query.get("packageId")) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
