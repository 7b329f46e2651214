/*
 * Keeps the state that must survive restarts in the private SharedPreferences file "rifle". This
 * covers which system libraries were uploaded, when the host config was last fetched, its refresh
 * interval and version, each host's ordered address list, and the crash start time. Every accessor
 * opens the file through RifleEnv.context, so none may run before that context is set. Writes
 * other than recordCrashStart use apply, which returns at once and persists later.
 */
package com.mm.rifle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The library's state that outlives the process, in one SharedPreferences file.
 */
public class RiflePreferences {
    public static final String NAME = "rifle";
    public static final String KEY_REFEREE_VERSION = "referee_version";
    public static final String KEY_CRASH_START_TIME = "crash_start_time";
    public static final String KEY_UPLOADED_SYSTEM_LIBS = "uploaded_system_libs";
    public static final String KEY_REFEREE_FETCH_TIME = "referee_fetch_time";
    public static final String KEY_REFEREE_UPDATE_INTERVAL = "referee_update_interval";
    /**
     * A prefix: each host gets its own key, for example host_addresses_gateway.example.
     */
    public static final String KEY_HOST_ADDRESSES = "host_addresses_";
    public static final String KEY_SYSTEM_SYMBOLS_UPLOAD_ENABLED = "system_symbols_upload_enabled";

    public static SharedPreferences getPreferences() {
        return RifleEnv.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy, so callers may add to it.
     */
    public static Set<String> getUploadedSystemLibs() {
        return new HashSet<>(getPreferences().getStringSet(KEY_UPLOADED_SYSTEM_LIBS, Collections.<String>emptySet()));
    }

    public static void saveUploadedSystemLibs(Set<String> libs) {
        // Saves a new set, so later changes to the caller's set do not alter what is stored.
        getPreferences().edit().putStringSet(KEY_UPLOADED_SYSTEM_LIBS, new HashSet<>(libs)).apply();
    }

    public static long getRefereeFetchTime() {
        // Zero when no fetch has been recorded.
        return getPreferences().getLong(KEY_REFEREE_FETCH_TIME, 0L);
    }

    public static void saveRefereeFetchTime(long time) {
        getPreferences().edit().putLong(KEY_REFEREE_FETCH_TIME, time).apply();
    }

    /**
     * The caller supplies the fallback, so no default interval is fixed here.
     */
    public static long getRefereeUpdateInterval(long defaultInterval) {
        return getPreferences().getLong(KEY_REFEREE_UPDATE_INTERVAL, defaultInterval);
    }

    public static void saveRefereeUpdateInterval(long interval) {
        getPreferences().edit().putLong(KEY_REFEREE_UPDATE_INTERVAL, interval).apply();
    }

    public static void saveRefereeVersion(int version) {
        getPreferences().edit().putInt(KEY_REFEREE_VERSION, version).apply();
    }

    /**
     * The host's addresses in their saved order; empty, never null, when none are saved.
     */
    public static List<String> getHostAddresses(String host) {
        List<String> addresses = new ArrayList<>();
        try {
            // Addresses are stored as a JSON array string because SharedPreferences string sets
            // keep no order; a missing key parses as "[]" and gives an empty list.
            JSONArray array = new JSONArray(getPreferences().getString(KEY_HOST_ADDRESSES + host, "[]"));
            for (int i = 0; i < array.length(); i++) {
                addresses.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Malformed saved data is logged, and any entries read before the error are still
            // returned.
            Logger.error(e);
        }
        return addresses;
    }

    public static void saveHostAddresses(String host, List<String> addresses) {
        // A JSONArray built from the list keeps its order, which is the order getHostAddresses
        // returns.
        getPreferences().edit().putString(KEY_HOST_ADDRESSES + host, new JSONArray(addresses).toString()).apply();
    }

    /**
     * Written at once, since the process may end right after.
     */
    public static void recordCrashStart() {
        getPreferences().edit().putLong(KEY_CRASH_START_TIME, System.currentTimeMillis()).commit();
    }

    public static boolean isSystemSymbolsUploadEnabled() {
        // Defaults to enabled when nothing has been stored.
        return getPreferences().getBoolean(KEY_SYSTEM_SYMBOLS_UPLOAD_ENABLED, true);
    }
}
