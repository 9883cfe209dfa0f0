/*
 * Drives SmartLock through saving, reading and deleting credentials on a Robolectric
 * KDNativeActivity, and checks the callbacks it records in Engine, in order, with their result
 * codes. Each test gets a lock bound to the activity's native context and initialised, with its
 * init work run and the record cleared.
 */
package com.g5e.pgpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.g5e.KDNativeActivity;
import com.google.android.gms.auth.api.credentials.Credential;

import engine.Engine;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {
    private KDNativeActivity activity;
    private SmartLock lock;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(KDNativeActivity.class).setup().get();
        // Clears the static mInstance so that each test calls GetInstance with it empty.
        ReflectionHelpers.setStaticField(SmartLock.class, "mInstance", null);
        lock = SmartLock.GetInstance(ReflectionHelpers.getField(activity, "m_NativeContext"));
        lock.Init();
        idle();
        // Cleared only after Init and the idle, so any calls those record are left out of the
        // expected lists.
        Engine.clear();
    }

    @Test
    public void saveReadDelete() {
        assertTrue(lock.TryConnect());
        assertTrue(lock.TrySave("ann", "pw", "https://example.com/a.png"));
        idle();
        assertTrue(lock.Read());
        idle();
        lock.TryDelete("ann", "pw");
        idle();
        // A second delete of the same credential is recorded as 1, and the read that follows, with
        // nothing saved, as 1 with an empty list.
        lock.TryDelete("ann", "pw");
        lock.Read();
        idle();
        assertEquals("[CallbackSave[0], CallbackRead[0, [key, ann, value, pw]], CallbackDelete[0],"
                + " CallbackDelete[1], CallbackRead[1, []]]", Engine.calls().toString());
    }

    @Test
    public void readOfSeveralResolvedThroughActivityResult() {
        lock.TrySave("ann", "pw", "");
        lock.TrySave("bob", "pw2", "");
        lock.Read();
        idle();
        assertTrue(lock.ResolveRead());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(301, picker.requestCode);
        assertFalse(lock.Read());
        // Index 1 is bob's credential, as the expected CallbackRead 0 with bob and pw2 shows.
        ArrayList<Credential> saved = picker.intent.getParcelableArrayListExtra("credentials");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, saved.get(1)));
        lock.Read();
        idle();
        lock.ResolveRead();
        // Cancelling the picker is recorded as CallbackRead 1 with an empty list, after which
        // ResolveRead returns false.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(lock.ResolveRead());
        lock.TryDelete("ann", "");
        lock.TryDelete("bob", "");
        idle();
        assertEquals("[CallbackSave[0], CallbackSave[0], CallbackRead[2, []], CallbackRead[0, [key, bob, value, pw2]],"
                + " CallbackRead[2, []], CallbackRead[1, []], CallbackDelete[0], CallbackDelete[0]]",
                Engine.calls().toString());
    }
}
