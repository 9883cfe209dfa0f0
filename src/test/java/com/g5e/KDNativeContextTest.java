/*
 * Drives KDNativeContext through a Robolectric-launched KDNativeActivity, whose private
 * m_NativeContext field setUp reads by reflection. Each test calls context methods from the test
 * thread or a worker, pumps the main looper so posted work runs, and then checks Android shadows
 * (requested permissions, started intents, dialogs, wake locks) or the Engine call log. The log is
 * cleared before every test, so an expected list such as "[kdOpenURL_done[1, 0]]" holds only that
 * test's callbacks, each written as name[args].
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.os.Looper;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest {
    private KDNativeActivity a;
    private KDNativeContext ctx;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms per pass, which gives a
     * condition about ten seconds. The idling matters because worker threads in these tests wait
     * on results that arrive only once main-thread posts run. The final assert fails the test if
     * the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() {
        a = KDNativeActivityTest.launch(new Intent()).get();
        // The context is private to the activity, so it is fetched reflectively. Engine.clear()
        // runs after the launch so start-up calls do not leak into the assertions.
        ctx = ReflectionHelpers.getField(a, "m_NativeContext");
        Engine.clear();
    }

    /**
     * Feeds a permission result through Activity.dispatchRequestPermissionsResult, the path a
     * system reply takes. A null perms array sends a null Intent, and results are given per
     * permission, with 0 for granted and -1 for denied.
     */
    private void answer(int code, String[] perms, int... results) {
        Intent data = perms == null ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data));
    }

    private int lastCode() {
        return shadowOf(a).getLastRequestedPermission().requestCode;
    }

    @Test
    public void permissions() throws Exception {
        String p = Manifest.permission.CAMERA, q = Manifest.permission.RECORD_AUDIO;
        assertFalse(ctx.checkPermission(p));
        // On the test thread the call returns false at once, and the system request appears only
        // after the looper is idled.
        assertFalse(ctx.requestPermission(p));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {p}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        int first = lastCode();
        // The first request is answered with no data. The next request must then carry a new
        // request code, which is what the await below waits for.
        answer(first, null);
        // On a worker thread, requestPermission blocks until its own request is answered, so
        // granting it with 0 must make it return true within five seconds.
        FutureTask<Boolean> waiting = new FutureTask<>(() -> ctx.requestPermission(p));
        new Thread(waiting).start();
        await(() -> lastCode() != first);
        answer(lastCode(), new String[] {p}, 0);
        assertTrue(waiting.get(5, TimeUnit.SECONDS));

        // The future is tied to its request code. A reply with the wrong code (code + 1) leaves it
        // pending, while the matching reply, with p granted and q denied, resolves it to -1.
        Future<Integer> refused = ctx.promisePermissions(new String[] {p, q});
        shadowOf(Looper.getMainLooper()).idle();
        int code = lastCode();
        answer(code + 1, new String[] {p, q}, 0, 0);
        assertFalse(refused.isDone());
        answer(code, new String[] {p, q}, 0, -1);
        assertEquals(-1, (int) refused.get());

        // Checks delivery while the test thread holds the future's monitor. The getter going
        // BLOCKED shows that get() locks on the future, and once the lock is released it must
        // still read 0.
        Future<Integer> raced = ctx.promisePermissions(new String[] {p});
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Integer> getter = new FutureTask<>(raced::get);
        Thread t = new Thread(getter);
        synchronized (raced) {  // the result arrives while the getter waits for the lock
            t.start();
            await(() -> t.getState() == Thread.State.BLOCKED);
            answer(lastCode(), new String[] {p}, 0);
        }
        assertEquals(0, (int) getter.get(5, TimeUnit.SECONDS));
        // checkPermission reads the live grant state, so granting through the application shadow
        // flips it to true.
        shadowOf(app).grantPermissions(p);
        assertTrue(ctx.checkPermission(p));
    }

    @Test
    public void displayAttributes() {
        ShadowDisplay d = shadowOf(ShadowDisplay.getDefaultDisplay());
        d.setRealWidth(2000);
        d.setRealHeight(1000);
        // Even with a null configuration, the context picks up the 2000 by 1000 size set on the
        // shadow display.
        ctx.onConfigurationChanged(null);
        assertEquals(2000, ctx.kdQueryAttrib_WIDTH());
        assertEquals(1000, ctx.kdQueryAttrib_HEIGHT());
        // The sum of xdpi and ydpi is truncated to int and then halved with integer division.
        assertEquals((int) (KDUtils.getDisplayMetrics(a).xdpi + KDUtils.getDisplayMetrics(a).ydpi) / 2, ctx.kdQueryAttrib_DPI());
        // The safe area reads left, top, width, height. With no cutout, the 2000-wide display
        // keeps 55 px on each side: 2000 - 55 - 1890 = 55.
        assertEquals("[55, 0, 1890, 1000]", Arrays.toString(ctx.kdQueryAttrib_SAFEAREA()));
        // With insets 10, 20, 30, 40 for left, top, right and bottom, the area is 2000 - 10 - 30 =
        // 1960 wide and 1000 - 20 - 40 = 940 high.
        ReflectionHelpers.setField(ctx, "m_DisplayCutout", new DisplayCutout(Insets.of(10, 20, 30, 40), null, null, null, null));
        assertEquals("[10, 20, 1960, 940]", Arrays.toString(ctx.kdQueryAttrib_SAFEAREA()));
    }

    @Test
    public void openUrlReportsOutcome() {
        // A mailto link starts an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK and reports 0 for
        // request 1.
        ctx.kdOpenURL(1, "mailto:a@b.c", null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:a@b.c", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With activity checking on, an intent that no activity handles fails to start, so request
        // 2 reports 1.
        shadowOf(app).checkActivities(true);
        ctx.kdOpenURL(2, "nothing:here", null);
        assertEquals("[kdOpenURL_done[1, 0], kdOpenURL_done[2, 1]]", Engine.calls().toString());
    }

    @Test
    public void storeLinkFollowsRedirect() throws Exception {
        String store = "https://play.google.com/store/apps/details?id=com.g5e.app";
        // Port 0 lets the system pick a free port. The handler answers every path with a 302 to
        // the store URL and no body, which is the -1 length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", store);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        try {
            ctx.kdOpenURL(3, "http://127.0.0.1:" + server.getAddress().getPort() + "/play.google.com/x", null);
            // Completion is reported asynchronously, so the test waits for the callback before
            // stopping the server in finally.
            await(() -> !Engine.calls().isEmpty());
        } finally {
            server.stop(0);
        }
        // The started intent carries the redirect target rather than the local URL, and a toast
        // announces the store lookup.
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("[kdOpenURL_done[3, 0]]", Engine.calls().toString());
        assertEquals("Contacting Play Store\u2026", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageBoxReportsOnce() {
        // With three labels, the third goes on the neutral button. Clicking the negative button
        // reports index 1 for message 5.
        ctx.kdShowMessage("T", "M", new String[] {"A", "B", "C"}, 5);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("C", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no labels, dismissing the dialog twice must still report only once, as -1 for
        // message 6.
        ctx.kdShowMessage("T", "M", null, 6);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.dismiss();
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[kdShowMessageNative[5, 1], kdShowMessageNative[6, -1]]", Engine.calls().toString());
    }

    @Test
    public void deviceServices() throws Exception {
        // Turning the idle timer off sets FLAG_KEEP_SCREEN_ON on the window, and turning it back
        // on makes the getter return true again.
        ctx.kdSetIdleTimerState(false);
        assertFalse(ctx.kdGetIdleTimerState());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ctx.kdSetIdleTimerState(true);
        assertTrue(ctx.kdGetIdleTimerState());
        assertTrue(ctx.kdGetVibrateAvailability());
        // Availability follows Vibrator.hasVibrator on each call, so the shadow change is seen at
        // once.
        shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertFalse(ctx.kdGetVibrateAvailability());
        // beginOperation holds a wake lock until endOperation releases it with the returned token.
        Object op = ctx.beginOperation("t");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ctx.endOperation(op);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        File f = File.createTempFile("asset", ".bin");
        Files.write(f.toPath(), "abc".getBytes());
        // A plain filesystem path opens as a descriptor over the whole file, with offset 0 and
        // length 3 for "abc". A missing path throws FileNotFoundException instead.
        try (AssetFileDescriptor fd = ctx.openAssetFd(f.getPath())) {
            assertEquals(0, fd.getStartOffset());
            assertEquals(3, fd.getLength());
            assertEquals('a', fd.createInputStream().read());
        }
        assertThrows(FileNotFoundException.class, () -> ctx.openAssetFd("/nonexistent"));
    }

    @Test
    public void classLookup() throws Exception {
        assertEquals(KDUtils.class, KDNativeContext.kdGetClass("com.g5e.KDUtils"));
        // The base package, sub-package and simple name are joined, so ".amzn" with "KDStore"
        // gives com.g5e.amzn.KDStore.
        assertEquals("com.g5e.amzn.KDStore", KDNativeContext.kdGetSubPackageClass(".amzn", "KDStore").getName());
        assertEquals(KDNativeStore.class, ctx.kdGetStoreClass("KDNativeStore", null));
        assertEquals("com.g5e.onestore.KDStore", ctx.kdGetStoreClass("KDStore", ".onestore").getName());
        // A context whose package name is com.g5e.app.samsung resolves KDStore under
        // com.g5e.samsung with no sub-package given. The default context with no sub-package finds
        // no KDStore class.
        KDNativeContext samsung = new KDNativeContext(new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.g5e.app.samsung"; }
        });
        assertEquals("com.g5e.samsung.KDStore", samsung.kdGetStoreClass("KDStore", null).getName());
        assertThrows(ClassNotFoundException.class, () -> ctx.kdGetStoreClass("KDStore", null));
    }
}
