/*
 * Static helpers that native code calls to learn how the app was started: custom data from a push
 * that opened it, a referrer id pulled from the stored install referrer, the launch deep link and
 * the screen rotation. The referrer and the last push data are cached in static fields. Push data
 * is also forwarded at once through the native OnPushReceived overload.
 */
package com.g5e.pgpl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.g5e.KDNativeContext;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Util
{
    public static final int DEVICE_ORIENTATION_UNKNOWN = 0;
    public static final int DEVICE_ORIENTATION_PORTRAIT = 1;
    public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 4;

    /**
     * Preference file and key holding the raw install referrer; GetInstallReferrer reads the value
     * once and then deletes it.
     */
    public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";
    public static final String KEY_REFERRER = "referrer";
    public static final String PGPL_KEY_REFERRER = "pgplReferrerId";

    private static Util mInstance;
    /**
     * Process-wide caches; GetInstallReferrer fills the first, and OnPushReceived fills the
     * second.
     */
    private static String mInstallReferrer;
    private static String mLastCustomPushData;

    public static Util GetInstance()
    {
        if (mInstance == null)
            mInstance = new Util();
        return mInstance;
    }
    
    public void OnPushReceived(JSONObject data)
    {
        // A null fallback makes a push without "u" forward nothing.
        String customData = data.optString("u", null);
        // optBoolean gives false when "onStart" is absent, so only pushes marked onStart are
        // forwarded.
        boolean onStart = data.optBoolean("onStart");
        if (customData != null && onStart == true)
        {
            try 
            {
                // Errors from the native call are swallowed, and the data is still recorded for
                // GetLastCustomPushData.
                OnPushReceived(customData);
            }
            catch (Throwable e) {}
            mLastCustomPushData = customData;
        }
    }

    public void OnReferrerReceived(String referrer)
    {
        // Replaces the cached value, so GetInstallReferrer uses it instead of reading preferences.
        mInstallReferrer = referrer;
    }

    public static String GetLastCustomPushData()
    {
        if (mLastCustomPushData == null)
            return "";
        return mLastCustomPushData;
    }

    /**
     * Returns the text after "pgplReferrerId" plus one separator character, up to the next '&'. For
     * "a=1&pgplReferrerId=42&b=2" this gives "42".
     */
    public static String GetInstallReferrer(KDNativeContext nativeContext)
    {
        // Preferences are read only when nothing is cached; since the key is removed on every
        // call, later calls rely on the static cache alone.
        if (mInstallReferrer == null)
        {
            SharedPreferences pref = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS,
                Context.MODE_PRIVATE);
            mInstallReferrer = pref.getString(KEY_REFERRER, "");
        }

        System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

        SharedPreferences pref = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS,
            Context.MODE_PRIVATE);
        pref.edit().remove(KEY_REFERRER).apply();

        String referrer;
        try
        {
            // The cache keeps the encoded text, so each call decodes it once.
            referrer = URLDecoder.decode(mInstallReferrer, "UTF-8");
        }
        catch (Throwable throwable)
        {
            // A decoding failure, such as a malformed percent escape, yields an empty string.
            return "";
        }

        int keyIndex = referrer.indexOf(PGPL_KEY_REFERRER);
        if (keyIndex == -1)
        {
            System.out.println("[pgpl] pgplReferrerId not found");
            return "";
        }

        // Math.min keeps start in range when the key ends the text: for "pgplReferrerId" start is
        // min(15, 14) = 14 and the result is "".
        int start = Math.min(keyIndex + PGPL_KEY_REFERRER.length() + 1, referrer.length());
        int end = referrer.indexOf('&', start);
        return referrer.substring(start, end == -1 ? referrer.length() : end);
    }

    public static String GetLaunchURL(KDNativeContext nativeContext)
    {
        Intent intent = nativeContext.getActivity().getIntent();

        // Only VIEW intents that carry data yield a URL; any other launch gives an empty string.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            Uri data = intent.getData();
            if(data != null)
                return data.toString();
        }
        return "";
    }

    public static int GetDeviceOrientation(KDNativeContext nativeContext)
    {
        WindowManager wm = (WindowManager)nativeContext.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay(); 
        // getOrientation returns the default display's Surface rotation constant.
        int rotation = display.getOrientation();

        // Rotation 90 maps to LANDSCAPE_RIGHT and 270 to LANDSCAPE_LEFT; any value outside the
        // four Surface constants gives UNKNOWN.
        switch(rotation)
        {
            case Surface.ROTATION_90:
                return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
            case Surface.ROTATION_180:
                return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            case Surface.ROTATION_270:
                return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
            case Surface.ROTATION_0:
                return DEVICE_ORIENTATION_PORTRAIT;
            default:
                return DEVICE_ORIENTATION_UNKNOWN;
        }
    }

    /**
     * Native receiver for push custom data, called by the JSON overload above.
     */
    public native void OnPushReceived(String customData);
}
