/*
 * The three surface natives only pass their arguments to Engine.record.
 */
package engine;

import android.view.Surface;

import com.g5e.KDNativeWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Engine stand-in for KDNativeWindow's natives: see {@link Engine}. */
@Implements(KDNativeWindow.class)
public class ShadowKDNativeWindow extends ShadowSurfaceView {
    @Implementation
    protected static void surfaceCreatedNative(long handle, Surface surface) {
        Engine.record("surfaceCreatedNative", handle, surface);
    }

    @Implementation
    protected static void surfaceChangedNative(long handle, int format, int width, int height) {
        Engine.record("surfaceChangedNative", handle, format, width, height);
    }

    @Implementation
    protected static void surfaceDestroyedNative(long handle) {
        Engine.record("surfaceDestroyedNative", handle);
    }
}
