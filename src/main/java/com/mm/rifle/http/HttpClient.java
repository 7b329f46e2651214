/*
 * Sends a Request through a fixed list of interceptors and then over HttpURLConnection. execute
 * starts a RealChain at index 0, and each proceed hands a new chain, one index further on, to the
 * next interceptor. An interceptor may therefore change the request or call proceed several times.
 * Once the index passes the last interceptor, send puts the request on the wire.
 */
package com.mm.rifle.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a request through its interceptors in order, then sends it over HttpURLConnection.
 */
public class HttpClient {
    public static final int TIMEOUT_MILLIS = 10000;

    public final List<Interceptor> interceptors;

    public HttpClient(Interceptor... interceptors) {
        // Arrays.asList gives a fixed-size list, so the set of interceptors is fixed at
        // construction.
        this.interceptors = Arrays.asList(interceptors);
    }

    public Response execute(Request request) throws IOException {
        return new RealChain(0, request).proceed(request);
    }

    public class RealChain implements Interceptor.Chain {
        public final int index;
        public final Request request;

        public RealChain(int index, Request request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request request) throws IOException {
            // With two interceptors, chain 0 runs interceptor 0, whose proceed makes chain 1 for
            // interceptor 1, whose proceed makes chain 2, and chain 2 sends.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    public static Response send(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.url().openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.method);
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error statuses, so those bodies come from the error
            // stream, which is null when the server sent no body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return new Response(code, "");
            }
            try (InputStream stream = in) {
                return new Response(code, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including exceptions while writing or reading.
            connection.disconnect();
        }
    }
}
