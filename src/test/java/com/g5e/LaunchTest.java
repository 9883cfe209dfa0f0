/*
 * Launches KDNativeActivity with the launcher intent and checks the engine start-up sequence
 * recorded by Engine. It expects the app id handed over as KD_APP_ID, exactly one init, an
 * onCreateNative call whose first argument is an array holding the package name, and exactly one
 * resume.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheEngineWithTheAppId() {
        Engine.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        KDNativeActivity activity = Robolectric.buildActivity(KDNativeActivity.class, launcher).setup().get();

        // The activity must not finish itself during start-up.
        assertFalse(activity.isFinishing());
        Engine.Call appId = Engine.calls("kdSetenvNative").stream()
                .filter(c -> c.arg(0).equals("KD_APP_ID")).findFirst().get();
        assertEquals("com.g5e.app", appId.arg(1));
        assertEquals(1, Engine.calls("kdInitNative").size());
        assertArrayEquals(new String[] { "com.g5e.app" }, (String[]) Engine.calls("onCreateNative").get(0).arg(0));
        assertEquals(1, Engine.calls("onResumeNative").size());
    }
}
