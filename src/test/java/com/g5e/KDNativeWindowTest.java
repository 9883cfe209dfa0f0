/*
 * Tests the window types KDNativeContext creates: web windows, web dialogs, native surface windows
 * and video windows. Each window is created with a numeric id, realized onto the activity, driven
 * through Robolectric shadows (web client callbacks, a fake surface holder, a shadow media player)
 * and destroyed. The test then filters the Engine call log down to the callbacks it checks and
 * compares them in order, each tagged with its window id.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import engine.Engine;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWindowTest {
    private KDNativeContext ctx;

    @Before public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        KDNativeActivity a = Robolectric.buildActivity(KDNativeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ctx = ReflectionHelpers.getField(a, "m_NativeContext");
        Engine.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> calls(String... names) {
        // Keeps only the named calls, in their original order, so unrelated engine traffic does
        // not break the expected lists.
        List<String> keep = List.of(names);
        return Engine.calls().stream().filter(c -> keep.contains(c.name)).map(Object::toString).collect(Collectors.toList());
    }

    private static void back(KDNativeWebWindow w) {
        // Back is sent as a down and up pair with null events, so the window must act on the key
        // code alone.
        w.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        w.onKeyUp(KeyEvent.KEYCODE_BACK, null);
    }

    @Test public void webWindow() throws Exception {
        KDNativeWebWindow w = ctx.kdCreateWebWindow(1);
        // File URLs may not reach other files or other origins.
        assertFalse(w.getSettings().getAllowFileAccessFromFileURLs() || w.getSettings().getAllowUniversalAccessFromFileURLs());
        w.realize();
        idle();
        // A second realize is an error rather than a no-op.
        assertThrows(Error.class, w::realize);
        // Before any page loads, back reports ui:back. After a page with a ui:close link loads,
        // the next back reports ui:close.
        back(w);
        w.loadHtml("<a href='ui:close'>x</a>");
        back(w);
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.onPageStarted(w, "u", null);
        c.onPageFinished(w, "u");
        c.onReceivedError(w, -2, "offline", "u");
        // Returning false still reports the URL to the engine, as handleUrlLoad[1, app:go].
        assertFalse(c.shouldOverrideUrlLoading(w, "app:go"));
        w.runScript("s", 9);
        // The script result arrives JSON-encoded and reaches the engine decoded, so the JSON
        // string a\"b\\c becomes a"b\c for request 9.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"a\\\"b\\\\c\"");
        w.setScrollingEnabled(false);
        // With scrolling disabled, scrollTo leaves the offset at 0.
        w.scrollTo(5, 5);
        assertEquals(0, w.getScrollY());
        w.destroy();
        idle();
        assertNull(w.getParent());
        // The expected log opens with extendSplash and closes with dismissSplash[0], with the
        // window's own callbacks in between.
        assertEquals(List.of("extendSplash[]", "handleUrlLoad[1, ui:back]", "handleUrlLoad[1, ui:close]",
                "handlePageStarted[1]", "handlePageFinished[1]", "handleReceivedError[1, offline]",
                "handleUrlLoad[1, app:go]", "onScriptResult[9, a\"b\\c]", "dismissSplash[0]"),
                calls("extendSplash", "handleUrlLoad", "handlePageStarted", "handlePageFinished",
                        "handleReceivedError", "onScriptResult", "dismissSplash"));
    }

    @Test public void webDialog() {
        KDNativeWebWindow d = ctx.kdCreateWebDialog(2, 1, "ui:done");
        d.realize();
        idle();
        ViewGroup bg = (ViewGroup) d.getParent();
        // Dialogs sit in a container whose backdrop is black with alpha 0xbf.
        assertEquals(0xbf000000, ((ColorDrawable) bg.getBackground()).getColor());
        ImageButton close = (ImageButton) bg.getChildAt(1);
        // The close button's bitmap is 32 times the display density rounded to an int, so a
        // density of 1.5 rounds to 2 and gives 64 px.
        int px = 32 * Math.round(d.getResources().getDisplayMetrics().density);
        assertEquals(px, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        // Both the close button and back report the dialog's close URL, ui:done.
        close.performClick();
        d.loadHtml("<a href='ui:close'>x</a>");
        back(d);
        d.destroy();
        idle();
        assertNull(bg.getParent());
        // An empty close URL adds no close button, so the container holds a single child and back
        // falls back to ui:back.
        KDNativeWebWindow plain = ctx.kdCreateWebDialog(3, 1, "");
        assertEquals(1, ((ViewGroup) plain.getParent()).getChildCount());
        back(plain);
        assertEquals(List.of("handleUrlLoad[2, ui:done]", "handleUrlLoad[2, ui:done]", "handleUrlLoad[3, ui:back]"),
                calls("handleUrlLoad"));
    }

    @Test public void nativeWindowSurfaceEvents() {
        KDNativeWindow w = ctx.kdCreateWindow(4);
        w.realize();
        idle();
        assertThrows(Error.class, w::realize);
        FakeSurfaceHolder h = shadowOf(w).getFakeSurfaceHolder();
        // Surface callbacks reach the engine with id 4. In this run the created callback passes
        // null as its second argument.
        h.getCallbacks().forEach(cb -> cb.surfaceCreated(h));
        h.emitSurfaceChanged(1, 640, 480);
        h.getCallbacks().forEach(cb -> cb.surfaceDestroyed(h));
        w.destroy();
        idle();
        assertNull(w.getParent());
        assertEquals(List.of("surfaceCreatedNative[4, null]", "surfaceChangedNative[4, 1, 640, 480]", "surfaceDestroyedNative[4]"),
                calls("surfaceCreatedNative", "surfaceChangedNative", "surfaceDestroyedNative"));
    }

    @Test public void videoWindowReportsEndAndFailure() throws Exception {
        String video = File.createTempFile("video", ".mp4").getPath();
        // Every data source reports a 1000 ms duration with no preparation delay, so two seconds
        // of idling plays a clip to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
        KDNativeVideoWindow v = ctx.kdCreateVideoWindow(5);
        v.realize();
        idle();
        // The player is switched to EMULATE handling for calls made in a wrong state, so playing
        // again after the clip ends follows real-player state rules.
        shadowOf(v.m_Player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        v.play(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Playing again after completion must end normally a second time.
        v.play(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.destroy();
        // A window that was never realized, asked to play a missing file, reports true. So does a
        // clip whose shadow raises an error 100 ms in.
        ctx.kdCreateVideoWindow(6).play("/no/such.mp4");
        MediaInfo broken = new MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> broken);
        ctx.kdCreateVideoWindow(7).play(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("handleVideoEnded[5, false]", "handleVideoEnded[5, false]", "handleVideoEnded[6, true]", "handleVideoEnded[7, true]"),
                calls("handleVideoEnded"));
    }
}
