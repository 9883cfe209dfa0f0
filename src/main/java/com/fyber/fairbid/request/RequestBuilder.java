/*
 * Builds a JSON request body that always starts with the user id, to which a caller can add
 * rewarded custom parameters and a signed timestamp. create() makes a new builder and the
 * with-methods return the same builder, so calls can be chained before params is read. A
 * JSONException is swallowed in every step, which leaves the key in question unset instead of
 * failing the chain.
 */
package com.fyber.fairbid.request;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBuilder {
    /**
     * Shared by every builder; the static block sets it to UTC so the signed text does not depend
     * on the device's time zone.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Public and mutable; each builder owns its own object, which callers read after chaining.
     */
    public JSONObject params = new JSONObject();

    private RequestBuilder() {
        try {
            // If the put fails the exception is ignored and the object simply lacks user_id.
            params.put("user_id", UserInfo.getUserId());
        } catch (JSONException ignored) {
        }
    }

    public static RequestBuilder create() {
        return new RequestBuilder();
    }

    public final RequestBuilder withCustomParameters(RewardedOptions options) {
        try {
            if (options != null) {
                Map<String, String> customParameters = options.getCustomParameters();
                // A null or empty map adds no custom_parameters key.
                if (customParameters != null && !customParameters.isEmpty()) {
                    JSONObject params = new JSONObject(customParameters);
                    this.params.put("custom_parameters", params);
                }
            }
        } catch (JSONException ignored) {
        }
        return this;
    }

    public final RequestBuilder withSignature(String str) {
        try {
            // One Date feeds both the seconds timestamp and the formatted text, so both describe
            // the same instant.
            Date now = new Date();
            // Integer division truncates to whole seconds, for example 1234567 ms becomes 1234.
            params.put("timestamp", now.getTime() / 1000L);
            String timestampFormatted;
            // SimpleDateFormat keeps internal state while formatting, so the shared instance is
            // locked to keep concurrent callers from corrupting each other's output.
            synchronized (timestampFormat) {
                timestampFormatted = timestampFormat.format(now);
            }
            // SHA-512 over the given value, the formatted UTC time and a fixed secret suffix
            String hash = Utils.hash(
                    String.format(Locale.ENGLISH, "%s%sSECRET_PLACEHOLDER", str, timestampFormatted), "SHA512");
            // The hash is stored next to the timestamp it was computed from.
            params.put("hash_value", hash);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
