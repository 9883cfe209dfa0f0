/*
 * Robolectric shadow for FyberWrapper's static natives: each call only records its name and
 * arguments in Engine.
 */
package engine;

import com.g5e.FyberWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for FyberWrapper's static natives: see {@link Engine}. */
@Implements(FyberWrapper.class)
public class ShadowFyberWrapper {
    @Implementation
    protected static void InitFyber() {
        Engine.record("InitFyber");
    }

    @Implementation
    protected static void OnShown() {
        Engine.record("OnShown");
    }

    @Implementation
    protected static void OnHide() {
        Engine.record("OnHide");
    }

    @Implementation
    protected static void OnAvailable(String placementId) {
        Engine.record("OnAvailable", placementId);
    }

    @Implementation
    protected static void OnUnavailable(String placementId) {
        Engine.record("OnUnavailable", placementId);
    }

    @Implementation
    protected static void OnComplete(String placementId) {
        Engine.record("OnComplete", placementId);
    }
}
