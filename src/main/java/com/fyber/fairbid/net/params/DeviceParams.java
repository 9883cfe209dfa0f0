/*
 * Builds the flat map of app, device, network, display and privacy values that are sent as request
 * parameters. Each call starts from a copy of the process-wide global params, overlays the app and
 * device values cached on the first call, then adds values read fresh every time: advertising id,
 * free storage, locale, connection type, display metrics and stored consent. Later steps win on
 * duplicate keys. Callers get a new map on each call and may change it freely.
 */
package com.fyber.fairbid.net.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.fyber.fairbid.internal.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeviceParams {
    /**
     * Written by addGlobalParams and copied at the start of every collectParams call; the
     * synchronized wrapper guards each put and read.
     */
    private static Map<String, String> globalParams = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Built once, under cacheLock, on the first collectParams call with that call's context and
     * the app id configured at that moment; later calls reuse these values unchanged.
     */
    private static Map<String, String> cachedParams;
    private static final Object cacheLock = new Object();

    public static Map<String, String> collectParams(Context context) {
        final Map<String, String> params = new HashMap<>(globalParams);

        synchronized (cacheLock) {
            if (cachedParams == null) {
                cachedParams = new HashMap<>();
                cachedParams.put("app_id", com.fyber.SdkState.config.appId);
                cachedParams.put("app_name", Utils.getAppName(context));
                cachedParams.put("app_version", Utils.getAppVersion(context));
                cachedParams.put("bundle_id", Utils.getBundleId(context));
                cachedParams.put("sdk_version", "2.7.0");
                cachedParams.put("os_version", Build.VERSION.RELEASE);
                cachedParams.put("device_meta_type", Utils.isTablet(context) ? "tablet" : "phone");
                cachedParams.put("device_model", Build.MODEL);
                cachedParams.put("device_type", Build.DEVICE);
                cachedParams.put("platform", "android");
                cachedParams.put("country_code", Utils.getCountryCode(context));
                if (com.fyber.fairbid.internal.SdkFramework.name != null) {
                    cachedParams.put("sdk_framework", com.fyber.fairbid.internal.SdkFramework.name);
                }
            }
            params.putAll(cachedParams);
        }


		// When no advertising id is available or its use is disabled, only a fallback device_id is
		// sent, without advertising_id or tracking_enabled.
		String deviceId = Utils.getAdvertisingId(context);
		if (deviceId == null || Utils.isAdvertisingIdDisabled()) {
			params.put("device_id", Utils.getFallbackDeviceId(context));
		} else {
			params.put("device_id", deviceId);
			params.put("advertising_id", Utils.getAdvertisingId(context));
			// tracking_enabled is "1" when limit-ad-tracking is off and "0" when it is on.
			params.put("tracking_enabled", !Utils.isLimitAdTrackingEnabled(context) ? "1" : "0");
		}

		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// The cast to long comes before the multiply to avoid int overflow: 4096-byte blocks ×
			// 1,000,000 available blocks gives 4,096,000,000, which is more than the int maximum
			// of 2,147,483,647. Any failure here reports "0".
			params.put("device_free_bytes",
					Long.toString((long) stat.getBlockSize() * stat.getAvailableBlocks()));
		} catch (Exception e) {
			params.put("device_free_bytes", "0");
		}

		Locale locale = Utils.getLocale(context);
		if (locale != null) {
			// Lowercasing with Locale.US keeps the result independent of the device's default
			// locale.
			params.put("locale_country", locale.getCountry().toLowerCase(Locale.US));
			params.put("language", locale.getLanguage().toLowerCase(Locale.US));
		}

		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		String connectionType;
		if (activeNetworkInfo != null) {
			int type = activeNetworkInfo.getType();
			int subtype = activeNetworkInfo.getSubtype();
			// Type 1 is wifi, type 0 is mobile with the subtype naming the radio technology
			if (type == 1) {
				connectionType = "wifi";
			} else if (type == 0) {
				switch (subtype) {
					case 1:
						connectionType = "gprs";
						break;
					case 2:
						connectionType = "edge";
						break;
					case 3:
						connectionType = "umts";
						break;
					case 4:
						connectionType = "cdma";
						break;
					case 5:
					case 6:
						connectionType = "evdo";
						break;
					case 7:
						connectionType = "rtt";
						break;
					case 8:
						connectionType = "hsdpa";
						break;
					case 9:
						connectionType = "hsupa";
						break;
					case 10:
						connectionType = "hspa";
						break;
					case 11:
						connectionType = "iden";
						break;
					case 12:
						connectionType = "evdo_b";
						break;
					case 13:
						connectionType = "lte";
						break;
					case 14:
						connectionType = "ehrpd";
						break;
					case 15:
						connectionType = "hspap";
						break;
					default:
						connectionType = null;
						break;
				}
			} else {
				connectionType = null;
			}
		} else {
			connectionType = null;
		}

		// The key is always written, with a null value when the network is absent, not mobile or
		// wifi, or of an unlisted subtype.
		params.put("connection_type", connectionType);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		params.put("device_dpi", Float.toString(displayMetrics.density));
		// Width and height are only filled in when missing, so a value supplied through
		// addGlobalParams, for example device_width "720", takes precedence over the display's
		// pixel size.
		if (!params.containsKey("device_width")) {
			params.put("device_width", String.valueOf(displayMetrics.widthPixels));
		}
		if (!params.containsKey("device_height")) {
			params.put("device_height", String.valueOf(displayMetrics.heightPixels));
		}

		// A square display, where width equals height, counts as portrait.
		String orientation = displayMetrics.widthPixels > displayMetrics.heightPixels ? "landscape" : "portrait";
		params.put("orientation", orientation);

		SharedPreferences prefs = context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);
		// -1 marks a consent value that was never stored, so the key is then left out.
		int gdpr = prefs.getInt("gdpr_consent", -1);
		if (gdpr != -1) {
			params.put("gdpr_privacy_consent", Integer.toString(gdpr));
		}
		String consent = prefs.getString("gdpr_consent_string", null);
		if (consent != null) {
			params.put("gdpr_consent_string", consent);
		}
		String usPrivacy = prefs.getString("iab_us_privacy_string", null);
		if (usPrivacy != null) {
			params.put("iab_us_privacy_string", usPrivacy);
		}

		return params;
	}

	/**
	 * Merges into the global params instead of replacing them; a duplicate key overwrites its
	 * earlier value, and the change applies to every later collectParams call.
	 */
	public static void addGlobalParams(Map<String, String> params) {
		if (!params.isEmpty()) {
			globalParams.putAll(params);
		}
	}
}
