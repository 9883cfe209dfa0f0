/*
 * handleVideoEnded only hands its arguments to Engine.record.
 */
package engine;

import com.g5e.KDNativeVideoWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Engine stand-in for KDNativeVideoWindow's natives: see {@link Engine}. */
@Implements(KDNativeVideoWindow.class)
public class ShadowKDNativeVideoWindow extends ShadowSurfaceView {
    @Implementation
    protected static void handleVideoEnded(long handle, boolean failed) {
        Engine.record("handleVideoEnded", handle, failed);
    }
}
