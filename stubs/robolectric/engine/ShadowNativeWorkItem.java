/*
 * invoke only passes both arguments to Engine.record.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for KDDispatchQueue.NativeWorkItem.invoke: see {@link Engine}. */
@Implements(className = "com.g5e.KDDispatchQueue$NativeWorkItem")
public class ShadowNativeWorkItem {
    @Implementation
    protected static void invoke(long callbackPtr, long callbackArg) {
        Engine.record("invoke", callbackPtr, callbackArg);
    }
}
