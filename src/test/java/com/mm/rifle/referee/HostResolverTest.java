/*
 * Tests host resolution on top of TestEnv, which has already fetched the stub's host config. The
 * config's address lists must land in both the memory cache and preferences. A successful request
 * moves the address that answered to the front of its host's list, while a 5xx or failed attempt
 * is retried on the next address and moves to the end. A failure for a host no longer cached is
 * ignored, and a host already given as an IP is sent once, unchanged.
 */
package com.mm.rifle.referee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.rifle.RifleApi;
import com.mm.rifle.RiflePreferences;
import com.mm.rifle.TestEnv;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostResolverTest {
    /**
     * The order the fetched config gives for gateway.example, with the name itself first.
     */
    static final List<String> GATEWAY = Arrays.asList("gateway.example", "127.0.0.1");

    @Rule
    public TestEnv env = new TestEnv();

    @Test
    public void fetchedConfigKeepsEachHostsList() {
        assertEquals(GATEWAY, new ArrayList<>(HostResolver.hostCache.get("gateway.example")));
        assertEquals(GATEWAY, RiflePreferences.getHostAddresses("gateway.example"));
        assertEquals(Arrays.asList("resolver.example", "127.0.0.1"), RiflePreferences.getHostAddresses("resolver.example"));
        assertEquals(86400000L, RiflePreferences.getRefereeUpdateInterval(0));
        assertEquals(1, RiflePreferences.getPreferences().getInt(RiflePreferences.KEY_REFEREE_VERSION, 0));
    }

    @Test
    public void requestReachesConfiguredAddressWhichMovesToFront() throws Exception {
        // gateway.example is a reserved name that does not resolve, so success means the
        // interceptor sent the request to 127.0.0.1.
        assertTrue(RifleApi.uploadLogs(new JSONArray().put("entry")));

        assertEquals(1, env.backend.logBatches.size());
        assertEquals(Arrays.asList("127.0.0.1", "gateway.example"), new ArrayList<>(HostResolver.hostCache.get("gateway.example")));
    }

    @Test
    public void serverErrorOrNoResponseMovesAddressToEnd() throws Exception {
        List<String> sent = new ArrayList<>();
        // Codes 503, 0 and 200: the first address gets 503, the second throws, and the third try
        // reuses the first address.
        Response response = new RefereeInterceptor().intercept(chain("http://gateway.example/api", sent, 503, 0, 200));

        assertEquals(200, response.code());
        assertEquals(Arrays.asList("gateway.example", "127.0.0.1", "gateway.example"), sent);
        assertEquals(GATEWAY, new ArrayList<>(HostResolver.hostCache.get("gateway.example")));
    }

    @Test
    public void failureAfterRebuildLostTheEntryIsIgnored() {
        // Removing the entry mimics a cache rebuild between a request and its failure report; the
        // test passes if markHostFailed returns without throwing.
        HostResolver.hostCache.remove("gateway.example");
        HostResolver.getInstance().markHostFailed("gateway.example", "127.0.0.1");
    }

    @Test
    public void bypassedHostIsSentOnceUnchanged() throws Exception {
        List<String> sent = new ArrayList<>();
        Response response = new RefereeInterceptor().intercept(chain("http://127.0.0.1/api", sent, 503));

        // The 503 comes back as it is, because an IP host is neither rewritten nor retried.
        assertEquals(503, response.code());
        assertEquals(Arrays.asList("127.0.0.1"), sent);
    }

    /**
     * Answers the i-th request with codes[i], or with an IOException where it is 0, and records
     * each request's host.
     */
    static Interceptor.Chain chain(String url, List<String> sent, int... codes) {
        Request request = new Request.Builder().url(url).build();
        return new Interceptor.Chain() {
            @Override
            public Request request() {
                return request;
            }

            @Override
            public Response proceed(Request next) throws IOException {
                sent.add(next.url().getHost());
                // The host is recorded first, so sent.size() - 1 is this call's index into codes.
                int code = codes[sent.size() - 1];
                if (code == 0) {
                    throw new IOException("no response");
                }
                return new Response(code, "");
            }
        };
    }
}
