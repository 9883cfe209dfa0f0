/*
 * Tests Util's static helpers for custom push data, the install referrer, the launch URL and the
 * device orientation. launch builds a KDNativeActivity for an intent and takes its
 * m_NativeContext. setUp resets Util's two static caches and Engine's record, since these outlive
 * a test.
 */
package com.g5e.pgpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Surface;

import com.g5e.KDNativeActivity;
import com.g5e.KDNativeContext;

import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private static KDNativeContext launch(Intent intent) {
        return ReflectionHelpers.getField(
                Robolectric.buildActivity(KDNativeActivity.class, intent).setup().get(), "m_NativeContext");
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Util.class, "mInstallReferrer", null);
        ReflectionHelpers.setStaticField(Util.class, "mLastCustomPushData", null);
        Engine.clear();
    }

    @Test
    public void pushForwardsOnlyOnStartAndKeepsItsData() throws Exception {
        assertEquals("", Util.GetLastCustomPushData());
        // Only the push with onStart true reaches Engine, as OnPushReceived with its u value, and
        // the later push without it leaves the kept data at sale.
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"sale\",\"onStart\":true}"));
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"late\"}"));
        assertEquals("[OnPushReceived[sale]]", Engine.calls().toString());
        assertEquals("sale", Util.GetLastCustomPushData());
    }

    @Test
    public void installReferrerFromReceiverOrOnceFromPrefs() {
        KDNativeContext context = launch(null);
        // Percent-decoded, this reads utm=x&pgplReferrerId=42&b=2, from which the pgplReferrerId
        // value 42 is taken.
        Util.GetInstance().OnReferrerReceived("utm%3Dx%26pgplReferrerId%3D42%26b%3D2");
        assertEquals("42", Util.GetInstallReferrer(context));
        // A newer referrer replaces the cached one; here pgplReferrerId has no value, so the
        // result is empty.
        Util.GetInstance().OnReferrerReceived("utm=x&pgplReferrerId");
        assertEquals("", Util.GetInstallReferrer(context));
        ReflectionHelpers.setStaticField(Util.class, "mInstallReferrer", null);
        // With the cache cleared, the referrer comes from the saved preference instead, and
        // pgplReferrerId=7 gives 7.
        context.getActivity().getSharedPreferences(Util.PGPL_PREFS, Context.MODE_PRIVATE).edit()
                .putString(Util.KEY_REFERRER, "pgplReferrerId=7").commit();
        assertEquals("7", Util.GetInstallReferrer(context));
        ReflectionHelpers.setStaticField(Util.class, "mInstallReferrer", null);
        // Cleared again, the lookup finds nothing, so the saved value serves only once.
        assertEquals("", Util.GetInstallReferrer(context));
    }

    @Test
    public void launchUrlOnlyFromViewIntentWithData() {
        assertEquals("game://open?x=1",
                Util.GetLaunchURL(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1")))));
        // An ACTION_VIEW with no data, or data under ACTION_MAIN, gives an empty URL.
        assertEquals("", Util.GetLaunchURL(launch(new Intent(Intent.ACTION_VIEW))));
        assertEquals("", Util.GetLaunchURL(launch(new Intent(Intent.ACTION_MAIN, Uri.parse("game://open")))));
    }

    @Test
    public void deviceOrientationFollowsRotation() {
        KDNativeContext context = launch(null);
        // Indexed by Surface rotation, 0 to 3: rotations of 0, 90, 180 and 270 degrees map to
        // portrait, landscape right, upside-down portrait and landscape left.
        int[] expected = {Util.DEVICE_ORIENTATION_PORTRAIT, Util.DEVICE_ORIENTATION_LANDSCAPE_RIGHT,
                Util.DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN, Util.DEVICE_ORIENTATION_LANDSCAPE_LEFT};
        for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
            assertEquals(expected[rotation], Util.GetDeviceOrientation(context));
        }
    }
}
