/*
 * Robolectric tests of the dispatch layer, with engine.Engine recording each call made into native
 * code. The first test runs work items on the main queue, on the global executors and after a
 * delay. The second creates frame, memory and network sources, resumes them and fires their system
 * events. It checks that the engine is called only while the sources are resumed and that getData
 * holds the last event's value.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import engine.Engine;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Draining the main queue first keeps items posted by an earlier test out of Engine.calls.
        KDNativeContext.dispatchMainPump();
        Engine.clear();
    }

    @Test
    public void mainAndGlobalQueuesRunEngineCallbacks() throws Exception {
        // Posted items wait for the main looper, so nothing has run before it idles.
        KDNativeContext.dispatchMainAsync(1, 10);
        KDNativeContext.dispatchMainAsync(2, 20);
        assertTrue(Engine.calls().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        KDNativeContext.dispatchMainAsync(3, 30);
        // dispatchMainPump runs the queue at once without the looper, and the order of posting is
        // kept.
        KDNativeContext.dispatchMainPump();
        assertEquals("[invoke[1, 10], invoke[2, 20], invoke[3, 30]]", Engine.calls().toString());

        Engine.clear();
        // Five items run on worker threads in no fixed order, so only the set of five distinct
        // calls is checked.
        for (int i = 0; i < 5; i++) KDNativeContext.dispatchGlobalAsync(i, 100 + i, i);
        KDNativeContextTest.await(() -> Engine.calls().size() == 5);
        Set<String> got = new HashSet<>();
        for (Engine.Call c : Engine.calls()) got.add(c.toString());
        assertEquals(5, got.size());
        long start = System.nanoTime();
        // The delay is in nanoseconds, 300 ms here, and is checked against elapsed
        // System.nanoTime.
        KDNativeContext.dispatchGlobalAfter(4, 300_000_000L, 9, 9);
        KDNativeContextTest.await(() -> Engine.calls().size() == 6);
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertEquals("invoke[9, 9]", Engine.calls().get(5).toString());
        // Executor 3 must run its threads at background priority.
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, (int) KDNativeContext.dispatchExecutors[3]
                .submit(() -> Process.getThreadPriority(Process.myTid())).get());
    }

    @Test
    public void sourcesSignalWhileResumed() {
        ShadowChoreographer.setPaused(true);
        KDNativeContext ctx = new KDNativeContext(app);
        // Type 3 gives null. The network type also gives null until ACCESS_NETWORK_STATE is
        // granted.
        assertNull(ctx.dispatchSourceCreate(3));
        assertNull(ctx.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Types 0, 1 and 2 give the frame, memory-pressure and network sources; the checks below
        // rely on that order.
        KDNativeDispatchSource[] s = {ctx.dispatchSourceCreate(0), ctx.dispatchSourceCreate(1), ctx.dispatchSourceCreate(2)};
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int i = 0; i < 3; i++) {
            s[i].setEventHandler(i, 10 + i);
            s[i].resume();
        }
        long frame = 0;
        // Each 20 ms step must deliver a frame whose time exceeds the last, and each frame posts
        // handler 0 with argument 10.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertTrue(s[0].getData() > frame);
            frame = s[0].getData();
        }
        assertEquals("[invoke[0, 10], invoke[0, 10], invoke[0, 10]]", Engine.calls().toString());
        Engine.clear();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Firing onLost on each registered callback reaches the network source, which signals 0.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[invoke[1, 11], invoke[2, 12]]", Engine.calls().toString());
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, s[1].getData());
        assertEquals(0, s[2].getData());
        // Suspending must unregister the network callback; after that, trim events and clock steps
        // reach no handler.
        for (KDNativeDispatchSource x : s) x.suspend();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        Engine.clear();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[]", Engine.calls().toString());
    }
}
