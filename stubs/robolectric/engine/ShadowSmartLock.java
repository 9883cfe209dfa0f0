/*
 * Each result callback only passes its arguments to Engine.record.
 */
package engine;

import com.g5e.pgpl.SmartLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for pgpl.SmartLock's natives: see {@link Engine}. */
@Implements(SmartLock.class)
public class ShadowSmartLock {
    @Implementation
    protected void CallbackRead(int resultCode, String[] values) {
        Engine.record("CallbackRead", resultCode, values);
    }

    @Implementation
    protected void CallbackSave(int resultCode) {
        Engine.record("CallbackSave", resultCode);
    }

    @Implementation
    protected void CallbackDelete(int resultCode) {
        Engine.record("CallbackDelete", resultCode);
    }
}
