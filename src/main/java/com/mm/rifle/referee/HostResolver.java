/*
 * Maps a hostname to an ordered list of candidate addresses, and the head of the list is the
 * address requests should use. Lists come from a remote config fetched on a background task. They
 * are kept in a static map, saved to preferences, and loaded lazily from preferences for hosts not
 * yet in memory. Request outcomes reorder the lists: preferHost moves an address to the front and
 * markHostFailed moves it to the back. A fetch is queued whenever the refresh interval has
 * elapsed.
 */
package com.mm.rifle.referee;

import android.text.TextUtils;

import com.mm.rifle.Logger;
import com.mm.rifle.NetworkUtils;
import com.mm.rifle.RifleApi;
import com.mm.rifle.RifleEnv;
import com.mm.rifle.RiflePreferences;
import com.mm.rifle.TaskExecutor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostResolver {
    /**
     * The map is static and concurrent, but every change to a list in this class happens while
     * holding the HostResolver instance lock.
     */
    public final static Map<String, LinkedList<String>> hostCache = new ConcurrentHashMap<>();

    /**
     * Both values are in milliseconds. refreshInterval defaults to 86400 * 1000 = 86,400,000 ms,
     * one day.
     */
    public long lastFetchTime;
    public long refreshInterval;
    /**
     * Stays true while a fetch task is queued or running, so overlapping refreshIfExpired calls
     * start only one fetch.
     */
    public AtomicBoolean fetching = new AtomicBoolean(false);

    public static HostResolver getInstance() {
        return HostResolverHolder.get();
    }


    public static class HostResolverHolder {
        public static HostResolver INSTANCE = new HostResolver();

        public static HostResolver get() {
            return INSTANCE;
        }
    }


    /**
     * Because refreshIfExpired runs here, the first getInstance call can already queue a fetch if
     * the stored fetch time is older than the stored interval.
     */
    public HostResolver() {
        lastFetchTime = RiflePreferences.getRefereeFetchTime();
        refreshInterval = RiflePreferences.getRefereeUpdateInterval(86400L * 1000);
        refreshIfExpired();
    }

    /**
     * On a cache miss, the list saved in preferences is copied into a new LinkedList, so reorders
     * change only the in-memory copy. The head is returned without being removed, and an empty
     * list gives null.
     */
    public synchronized String resolveHost(String host) {
        if (!hostCache.containsKey(host)) {
            List<String> cached = RiflePreferences.getHostAddresses(host);
            hostCache.put(host, new LinkedList<>(cached));
        }

        LinkedList<String> addresses = hostCache.get(host);
        if (addresses == null)
            return null;
        Logger.info("get host: %s in %s", addresses.peekFirst(), Arrays.toString(addresses.toArray()));
        return addresses.peekFirst();
    }

    /**
     * An address already at the front is left alone, and one further back is moved to the front.
     * One not in the list is added at the front, so the list can grow.
     */
    public synchronized void preferHost(String host, String address) {
        refreshIfExpired();
        LinkedList<String> addresses = hostCache.get(host);
        if (addresses == null)
            return;

        int index = addresses.indexOf(address);
        if (index > 0) {
            addresses.remove(index);
            addresses.addFirst(address);
        } else if (index < 0) {
            addresses.addFirst(address);
        }
    }

    public synchronized void markHostFailed(String host, String address) {
        // With no network available, a failure says nothing about the address, so the order is
        // kept.
        if (!NetworkUtils.isNetworkAvailable(RifleEnv.context)) {
            return;
        }

        Logger.warn("address failed : %s %s", host, address);
        refreshIfExpired();
        // The entry is missing when a config rebuild removed it and then threw.
        LinkedList<String> addresses = hostCache.get(host);
        if (addresses == null)
            return;
        int index = addresses.indexOf(address);
        if (index < 0) {
            return;
        }

        // An unknown address is ignored, and the last address stays put. Any other address moves
        // to the end, so [a, b, c] with b failing becomes [a, c, b].
        if (index != addresses.size() - 1) {
            addresses.remove(index);
            addresses.addLast(address);
        }
    }

    public final void refreshIfExpired() {
        if (System.currentTimeMillis() - lastFetchTime > refreshInterval) {
            fetchConfig();
        }
    }

    public final void fetchConfig() {
        // Only the caller that flips the flag from false to true queues a task. The finally block
        // clears the flag even when parsing throws.
        if (fetching.getAndSet(true)) {
            return;
        }

        Logger.info("referee fetch config--->");
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String refereeConfig = RifleApi.fetchRefereeConfig();

                    // An empty reply is replaced by the built-in config below, so the parse step
                    // always has input.
                    if (TextUtils.isEmpty(refereeConfig)) {
                        Logger.debug("referee request failed, use default config");
                        refereeConfig = "{\n    \"idc\":{\n        \"gateway.example\":[\n            {\n                \"host\":\"203.0.113.10\"\n            }\n        ]\n    },\n    \"resolver.example\":[\n        \"203.0.113.20\"\n    ],\n    \"ec\":0,\n    \"em\":\"success\",\n    \"referee_update_interval\":86400,\n    \"version\":161,\n    \"idc_fails\":1,\n    \"referee_fails\":1\n}";
                    }

                    // Parsing and rebuilding run under the instance lock, so resolveHost,
                    // preferHost and markHostFailed never see a half-built list.
                    synchronized (HostResolver.this) {
                        if (!TextUtils.isEmpty(refereeConfig)) {
                            lastFetchTime = System.currentTimeMillis();
                            RiflePreferences.saveRefereeFetchTime(lastFetchTime);

                            //parse referee config
                            JSONObject refereeConfigJson = new JSONObject(refereeConfig);
                            RiflePreferences.saveRefereeVersion(refereeConfigJson.optInt("version", 0));

                            // The config gives seconds, so a value of 86400 is stored as
                            // 86,400,000 ms.
                            refreshInterval = refereeConfigJson.optLong("referee_update_interval", 86400L) * 1000;
                            RiflePreferences.saveRefereeUpdateInterval(refreshInterval);

                            //get idc config
                            JSONObject idcConfigJson = refereeConfigJson.getJSONObject("idc");
                            JSONArray refereeDomain = refereeConfigJson.optJSONArray("resolver.example");
                            if (refereeDomain != null) {
                                LinkedList<String> addresses = new LinkedList<String>();
                                // The hostname itself goes first, so resolveHost returns it and
                                // requests keep their original URL until a failure pushes it
                                // behind the listed addresses.
                                addresses.addFirst("resolver.example");
                                for (int i = 0; i < refereeDomain.length(); i++) {
                                    String address = refereeDomain.getString(i);
                                    if (!TextUtils.isEmpty(address)) {
                                        Logger.info("download ip : %s -> %s", "resolver.example", address);
                                        addresses.add(address);
                                    }
                                }
                                hostCache.put("resolver.example", addresses);
                                RiflePreferences.saveHostAddresses("resolver.example", addresses);
                            }

                            // process idc config
                            JSONArray idcDomain = idcConfigJson.optJSONArray("gateway.example");
                            if (idcDomain != null) {
                                // If a later node read throws after this removal, the next
                                // resolveHost call sees the key missing and reloads the list saved
                                // in preferences.
                                hostCache.remove("gateway.example");
                                LinkedList<String> addresses = new LinkedList<String>();
                                addresses.addFirst("gateway.example");
                                for (int i = 0; i < idcDomain.length(); i++) {
                                    JSONObject node = idcDomain.getJSONObject(i);
                                    if (node == null) {
                                        continue;
                                    }
                                    String address = node.optString("host");
                                    if (!TextUtils.isEmpty(address)) {
                                        Logger.info("download ip : %s -> %s", "gateway.example", address);
                                        addresses.add(address);
                                    }
                                }
                                hostCache.put("gateway.example", addresses);
                                RiflePreferences.saveHostAddresses("gateway.example", addresses);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    fetching.set(false);
                }
            }
        });
    }
}
