/*
 * Shared Robolectric setup for the store tests: each test starts with Engine's recorded calls
 * cleared and a fresh Activity wrapped in a KDNativeContext, which usePackage can replace. Stores
 * are opened through that context, idle runs work posted to the main looper, and the helpers read
 * back the OnRequestStateChanged calls that Engine recorded.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import engine.Engine;

import java.util.List;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
abstract class StoreBase {
    Activity activity;
    KDNativeContext context;

    @Before
    public void setUpContext() {
        Engine.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new KDNativeContext(activity);
    }

    /** An activity whose package name carries a store suffix. */
    public static class Suffixed extends Activity {
        /**
         * Static because Robolectric constructs the activity itself; usePackage sets it just
         * before building, and it keeps its last value across tests.
         */
        static String packageName;

        @Override
        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * Replaces the activity and context made in setUpContext, so call it before open.
     */
    void usePackage(String name) {
        Suffixed.packageName = name;
        activity = Robolectric.buildActivity(Suffixed.class).setup().get();
        context = new KDNativeContext(activity);
    }

    KDNativeStore open(String subPackage) throws Exception {
        return context.kdCreateStore(7, subPackage);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the call throws KDNativeError, and returns that error's code for the test to
     * compare.
     */
    static int error(ThrowingRunnable call) {
        return assertThrows(KDNativeError.class, call).code;
    }

    static KDNativeStore.Product product(String id) {
        return new KDNativeStore.Product() {
            @Override
            public String GetID() {
                return id;
            }
        };
    }

    static List<Engine.Call> changes() {
        return Engine.calls("OnRequestStateChanged");
    }

    /** One OnRequestStateChanged: the request and, as at the call, its state, product id, receipt and error. */
    static void assertChange(int index, KDNativeStore.Request request, Object... stateProductReceiptError) {
        Engine.Call call = changes().get(index);
        assertSame(request, call.arg(0));
        assertArrayEquals(stateProductReceiptError, new Object[] {call.arg(1), call.arg(2), call.arg(3), call.arg(4)});
    }
}
