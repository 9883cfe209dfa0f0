/*
 * Each native passes its name and arguments to Engine.record; kdSetenvNative then answers 0, and
 * kdOpenAssetFd returns the local file's raw descriptor, read by reflection, or -1 when the path
 * is no regular file or opening fails.
 */
package engine;

import com.g5e.KDNativeContext;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for KDNativeContext's natives: see {@link Engine}. kdOpenAssetFd takes the asset
 * name as a file path on this machine.
 */
@Implements(KDNativeContext.class)
public class ShadowKDNativeContext {
    private static final List<FileInputStream> handedOver = new ArrayList<>();

    @Implementation
    protected void kdInitNative() {
        Engine.record("kdInitNative");
    }

    @Implementation
    protected void kdShutdownNative() {
        Engine.record("kdShutdownNative");
    }

    @Implementation
    protected void kdDisplayChanged() {
        Engine.record("kdDisplayChanged");
    }

    @Implementation
    protected int kdSetenvNative(String name, String value) {
        Engine.record("kdSetenvNative", name, value);
        return 0;
    }

    @Implementation
    protected int kdOpenAssetFd(String s, long[] offset_size) {
        Engine.record("kdOpenAssetFd", s);
        File file = new File(s);
        if (!file.isFile()) return -1;
        try {
            // The AssetFileDescriptor that adopts the descriptor closes it; the stream is kept so
            // that the JVM's cleaner doesn't close it first.
            FileInputStream stream = new FileInputStream(file);
            handedOver.add(stream);
            FileDescriptor fd = stream.getFD();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            offset_size[0] = 0;
            offset_size[1] = file.length();
            return field.getInt(fd);
        } catch (IOException | ReflectiveOperationException e) {
            return -1;
        }
    }

    @Implementation
    protected void kdOpenURL_done(long callback, int result) {
        Engine.record("kdOpenURL_done", callback, result);
    }

    @Implementation
    protected void kdShowMessageNative(long nativeCallback, int result) {
        Engine.record("kdShowMessageNative", nativeCallback, result);
    }
}
