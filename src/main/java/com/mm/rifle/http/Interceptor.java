package com.mm.rifle.http;

import java.io.IOException;

/**
 * Sees each request on its way through HttpClient and may change, retry or answer it.
 */
public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        /**
         * May be called more than once; each call sends the given request on.
         */
        Response proceed(Request request) throws IOException;
    }
}
