/*
 * A request is assembled with Builder, which defaults to GET with no body; post switches it to
 * POST with a content type and bytes. newBuilder copies a request's fields so it can be rebuilt,
 * for example with another URL. The body array is shared, not copied, between a request and the
 * builders made from it.
 */
package com.mm.rifle.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP request: a GET, or a POST with a body.
 */
public class Request {
    public final URL url;
    public final String method;
    public final String contentType;
    public final byte[] body;

    public Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        contentType = builder.contentType;
        body = builder.body;
    }

    public URL url() {
        return url;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        public URL url;
        public String method = "GET";
        public String contentType;
        public byte[] body;

        public Builder() {
        }

        public Builder(Request request) {
            url = request.url;
            method = request.method;
            contentType = request.contentType;
            body = request.body;
        }

        public Builder url(String url) {
            try {
                // A malformed URL surfaces as an unchecked IllegalArgumentException, so handlers
                // that catch only IOException do not see it.
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder post(String contentType, byte[] body) {
            this.method = "POST";
            this.contentType = contentType;
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
