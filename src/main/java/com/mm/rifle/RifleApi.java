package com.mm.rifle;

import com.mm.rifle.http.HttpClient;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;
import com.mm.rifle.referee.RefereeInterceptor;
import com.mm.rifle.symbols.Symbols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend's calls. Every request goes through the client, whose RefereeInterceptor rewrites
 * the host to the best known address.
 */
public class RifleApi {
    public static final String JSON = "application/json; charset=utf-8";

    /**
     * The API's base URL, on host gateway.example.
     */
    public static String apiBaseUrl = "https://gateway.example/rifle/api";
    /**
     * Where the host-address (referee) config is fetched, on host resolver.example.
     */
    public static String refereeUrl = "https://resolver.example/rifle/referee/config";

    public static HttpClient client = new HttpClient(new RefereeInterceptor());

    /**
     * Sends one batch of log entries; returns whether the server took it.
     */
    public static boolean uploadLogs(JSONArray logs) {
        // Even an empty array is posted, as "[]". False means a non-2xx answer, an IOException, or
        // a code other than 0.
        return call(post(apiBaseUrl + "/logs", logs.toString())) != null;
    }

    /**
     * The config's body, or null when the fetch fails.
     */
    public static String fetchRefereeConfig() {
        try {
            Response response = client.execute(new Request.Builder().url(refereeUrl).build());
            // Any status outside 200 to 299 also gives null.
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * The libraries whose uuid the server does not hold yet, or null on an error.
     */
    public static Symbols[] checkSystemSymbols(Symbols[] symbols) {
        try {
            JSONArray list = new JSONArray();
            for (Symbols symbol : symbols) {
                list.put(new JSONObject().put("uuid", symbol.getUuid()).put("libName", symbol.getLibName())
                        .put("simpleLibName", symbol.getSimpleLibName()).put("type", symbol.getType()));
            }
            JSONObject body = new JSONObject().put("appId", RifleEnv.appId).put("symbols", list);
            JSONObject answer = call(post(apiBaseUrl + "/symbols/check", body.toString()));
            if (answer == null) {
                return null;
            }
            // A missing "missing" key throws and yields null. The result keeps the input's order,
            // and uuids the input lacks are ignored.
            JSONArray missing = answer.getJSONArray("missing");
            List<Symbols> result = new ArrayList<>();
            for (Symbols symbol : symbols) {
                for (int i = 0; i < missing.length(); i++) {
                    if (missing.getString(i).equals(symbol.getUuid())) {
                        result.add(symbol);
                    }
                }
            }
            return result.toArray(new Symbols[0]);
        } catch (JSONException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Sends each library's file with its uuid; returns those the server stored.
     */
    public static Symbols[] uploadSystemSymbols(Symbols[] symbols) {
        List<Symbols> stored = new ArrayList<>();
        for (Symbols symbol : symbols) {
            try {
                // getLibName is read as a file path, and the whole file is held in memory. An
                // unreadable file is logged and skipped, and the rest still go.
                byte[] file = Files.readAllBytes(Paths.get(symbol.getLibName()));
                String url = apiBaseUrl + "/symbols/upload?uuid=" + encode(symbol.getUuid())
                        + "&name=" + encode(symbol.getSimpleLibName());
                Request request = new Request.Builder().url(url).post("application/octet-stream", file).build();
                if (call(request) != null) {
                    stored.add(symbol);
                }
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        return stored.toArray(new Symbols[0]);
    }

    public static Request post(String url, String json) {
        // Encoded as UTF-8 to match the charset declared in JSON.
        return new Request.Builder().url(url).post(JSON, json.getBytes(StandardCharsets.UTF_8)).build();
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The JSON answer of a request the server accepted with code 0, or null.
     */
    public static JSONObject call(Request request) {
        try {
            Response response = client.execute(request);
            if (!response.isSuccessful()) {
                Logger.warn("%s answered %d", request.url(), response.code());
                return null;
            }
            JSONObject answer = new JSONObject(response.body());
            // A missing code counts as -1. For example, {"code":7} gives null, and so does a body
            // that is not JSON.
            return answer.optInt("code", -1) == 0 ? answer : null;
        } catch (IOException | JSONException e) {
            Logger.error(e);
            return null;
        }
    }
}
