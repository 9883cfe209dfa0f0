/*
 * Each native passes its name and arguments to Engine.record; extendSplash then answers 0,
 * handleUrlLoad false, and getClosePng decodes close.png relative to the working directory.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.g5e.KDNativeWebWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Engine stand-in for KDNativeWebWindow's natives: see {@link Engine}. getClosePng answers the
 * placeholder stubs/robolectric/engine/close.png (a white circle) scaled to 32 px times the scale.
 */
@Implements(KDNativeWebWindow.class)
public class ShadowKDNativeWebWindow extends ShadowWebView {
    @Implementation
    protected static void dismissSplash(long splash) {
        Engine.record("dismissSplash", splash);
    }

    @Implementation
    protected static long extendSplash() {
        Engine.record("extendSplash");
        return 0;
    }

    @Implementation
    protected static Bitmap getClosePng(int scale) {
        Engine.record("getClosePng", scale);
        Bitmap png = BitmapFactory.decodeFile("stubs/robolectric/engine/close.png");
        return Bitmap.createScaledBitmap(png, 32 * scale, 32 * scale, true);
    }

    @Implementation
    protected static void handlePageFinished(long handle) {
        Engine.record("handlePageFinished", handle);
    }

    @Implementation
    protected static void handlePageStarted(long handle) {
        Engine.record("handlePageStarted", handle);
    }

    @Implementation
    protected static void handleReceivedError(long handle, String description) {
        Engine.record("handleReceivedError", handle, description);
    }

    @Implementation
    protected static boolean handleUrlLoad(long handle, String url) {
        Engine.record("handleUrlLoad", handle, url);
        return false;
    }

    @Implementation
    protected void notify(String message) {
        Engine.record("notify", message);
    }

    @Implementation
    protected void onScriptResult(long handle, String result) {
        Engine.record("onScriptResult", handle, result);
    }
}
