package com.fyber.fairbid.net;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UrlUtils {

    /**
     * Helper method to transform a multi-valued map in a single String values one.
     *
     * @param headers the original multi-valued map
     * @return a map where each value is the result of join'ing the original values list
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {

            // HttpURLConnection reports the status line under a null key, so entries with a null
            // key are dropped here.
            if (entry.getKey() != null) {
                // Multiple values are joined with commas. For example, ["a", "b"] becomes "a,b".
                result.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
        }
        return result;
    }

    /**
     * This method builds a {@link URL} from the base URL and the given parameters.
     * All the parameters are appended to the URL as query parameters, and a relative
     * {@link Uri} gets the scheme parameter as its scheme.
     *
     * @param baseUrl the starting part of the URL to be constructed
     * @param params all the parameters to be added to the final URL
     * @param scheme the scheme to use when the resulting Uri is relative
     * @return a full URL ready to be used in HTTP requests
     */
    public static URL buildUrl(String baseUrl, Map<String, String> params, String scheme)
            throws MalformedURLException {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The builder encodes each value and appends it after any query string already in
            // baseUrl.
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        final Uri uri = uriBuilder.build();
        final Uri urlUri = uri.isRelative() ? uri.buildUpon().scheme(scheme).build() : uri;
        return new URL(urlUri.toString());
    }
}
