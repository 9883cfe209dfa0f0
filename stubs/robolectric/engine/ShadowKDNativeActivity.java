/*
 * Each lifecycle native below only hands its name and arguments to Engine.record.
 */
package engine;

import com.g5e.KDNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import host.ShadowNativeActivity;

/** Engine stand-in for KDNativeActivity's natives: see {@link Engine}. */
@Implements(KDNativeActivity.class)
public class ShadowKDNativeActivity extends ShadowNativeActivity {
    @Implementation
    protected void onCreateNative(String[] paths) {
        Engine.record("onCreateNative", (Object) paths);
    }

    @Implementation
    protected void onDestroyNative() {
        Engine.record("onDestroyNative");
    }

    @Implementation
    protected void onResumeNative() {
        Engine.record("onResumeNative");
    }

    @Implementation
    protected void onPauseNative() {
        Engine.record("onPauseNative");
    }
}
