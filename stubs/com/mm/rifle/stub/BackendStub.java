/*
 * Stand-in for the library's backend, which can't be had here: a small HTTP server on 127.0.0.1.
 * It serves a referee config that names its own address for gateway.example and
 * resolver.example, keeps the log batches it is sent, answers a symbols check with the uuids it
 * does not hold, and stores uploaded symbol files by uuid. Its JSON answers carry an integer
 * "code", 0 on success.
 */
package com.mm.rifle.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStub {
    public static final String ADDRESS = "127.0.0.1";

    public final HttpServer server;
    public final List<JSONArray> logBatches = new CopyOnWriteArrayList<>();
    public final List<String> configsServed = new CopyOnWriteArrayList<>();
    public final List<String> uuidsChecked = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> storedSymbols = new ConcurrentHashMap<>();

    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(ADDRESS, 0), 0);
        serve("/referee/config", exchange -> {
            String config = new JSONObject()
                    .put("idc", new JSONObject().put("gateway.example",
                            new JSONArray().put(new JSONObject().put("host", ADDRESS))))
                    .put("resolver.example", new JSONArray().put(ADDRESS))
                    .put("referee_update_interval", 86400)
                    .put("version", 1)
                    .put("code", 0).toString();
            configsServed.add(config);
            return config;
        });
        serve("/api/logs", exchange -> {
            logBatches.add(new JSONArray(read(exchange)));
            return ok().toString();
        });
        serve("/api/symbols/check", exchange -> {
            JSONArray symbols = new JSONObject(read(exchange)).getJSONArray("symbols");
            JSONArray missing = new JSONArray();
            for (int i = 0; i < symbols.length(); i++) {
                String uuid = symbols.getJSONObject(i).optString("uuid");
                uuidsChecked.add(uuid);
                if (!storedSymbols.containsKey(uuid)) {
                    missing.put(uuid);
                }
            }
            return ok().put("missing", missing).toString();
        });
        serve("/api/symbols/upload", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String uuid = query.substring(query.indexOf("uuid=") + 5).split("&")[0];
            storedSymbols.put(uuid, exchange.getRequestBody().readAllBytes());
            return ok().toString();
        });
        server.start();
    }

    public interface Answer {
        String answer(HttpExchange exchange) throws Exception;
    }

    /**
     * Answers the path's requests with 200 and the JSON that answer gives, or with 500 where it
     * throws.
     */
    public void serve(String path, Answer answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = answer.answer(exchange);
            } catch (Exception e) {
                status = 500;
                body = "{\"code\":1}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The API's base URL keeps host gateway.example: the library reaches this server only through
     * the address that the referee config names.
     */
    public String apiBaseUrl() {
        return "http://gateway.example:" + port() + "/api";
    }

    public String refereeUrl() {
        return "http://" + ADDRESS + ":" + port() + "/referee/config";
    }

    public void stop() {
        server.stop(0);
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    public static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
