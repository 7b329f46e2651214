/*
 * Sends each request through an address chosen by HostResolver, retrying up to three times. Each
 * attempt swaps the URL's host for the resolver's current first address, sends the request and
 * reports the outcome to the resolver. The resolver reorders its list, so the next attempt may
 * pick a different address.
 */
package com.mm.rifle.referee;

import android.text.TextUtils;

import com.mm.rifle.Logger;
import com.mm.rifle.http.HostUtils;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

public class RefereeInterceptor implements Interceptor {
    private static final int MAX_RETRY_COUNT_PER_REQUEST = 3;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        Response response = null;
        IOException exception = null;

        URL url = originalRequest.url();
        String originalUrl = url.toString();
        String originalHost = url.getHost();
        // Requests to hosts that HostUtils says to bypass are sent once, unchanged, with no retry
        // or reporting.
        if (HostUtils.shouldBypass(originalHost)) {
            return chain.proceed(originalRequest);
        }

        String replacedHost;

        for (int i = 0; i < MAX_RETRY_COUNT_PER_REQUEST; i++) {
            exception = null;
            response = null;

            replacedHost = HostResolver.getInstance().resolveHost(originalHost);

            Request request;
            if (!TextUtils.isEmpty(replacedHost) && !TextUtils.equals(originalHost, replacedHost)) {
                //if request host exists then replace the url
                String replacedUrl = originalUrl.replaceFirst(Pattern.quote(originalHost), replacedHost);
                request = originalRequest.newBuilder().url(replacedUrl).build();
                Logger.debug("request replaced url : %s ", replacedUrl);
            } else {
                //if request host doesn't exist, fall back to origin url in original request
                request = originalRequest;
                // Reporting the hostname as the address matches the lists whose first entry is the
                // hostname itself.
                replacedHost = originalHost;
                Logger.debug("request origin url : %s", originalUrl);
            }

            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                exception = e;
                Logger.error(e);
            }

            if (response == null) {
                HostResolver.getInstance().markHostFailed(originalHost, replacedHost);
            } else {
                int statusCode = response.code();
                // A missing response or a 5xx status demotes the address, and a 2xx status
                // promotes it. Other codes leave the order unchanged but still lead to a retry.
                if (statusCode >= 500) {
                    HostResolver.getInstance().markHostFailed(originalHost, replacedHost);
                } else if (statusCode >= 200 && statusCode <= 299) {
                    HostResolver.getInstance().preferHost(originalHost, replacedHost);
                }
            }

            if (exception == null && response != null && response.isSuccessful()) {
                break;
            }
        }

        // Only the last attempt decides the result. Its exception is thrown; otherwise its
        // response is returned, even if it is unsuccessful.
        if (exception != null) {
            throw exception;
        }

        return response;
    }
}
