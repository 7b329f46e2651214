/*
 * Holds an HTTP status code and body text; isSuccessful accepts only 200 through 299, so redirects
 * and errors count as failures.
 */
package com.mm.rifle.http;

public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code <= 299;
    }

    public String body() {
        return body;
    }
}
