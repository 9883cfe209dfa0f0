package engine;

import com.g5e.pgpl.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for pgpl.Util's native: see {@link Engine}. */
@Implements(Util.class)
public class ShadowUtil {
    @Implementation
    protected void OnPushReceived(String u) {
        Engine.record("OnPushReceived", u);
    }
}
