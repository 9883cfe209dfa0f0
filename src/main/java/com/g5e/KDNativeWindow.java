/*
 * Forwards a surface view's surface lifecycle to native code, each call carrying the native handle
 * given at construction. realize adds the view to the activity and throws if it already has a
 * parent; destroy removes it. The view's context must be an Activity, since both methods cast
 * getContext() to one.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback {
    protected long m_NativeHandle;

    public KDNativeWindow(Context context, long nativeHandle) {
        super(context);

        m_NativeHandle = nativeHandle;
        getHolder().addCallback(this);
    }

    public void realize() {
        if (getParent() != null)
            throw new Error("Window already realized");

        KDNativeActivity.addContentView((Activity)getContext(), this);
    }

    public void destroy() {
        KDNativeActivity.removeContentView((Activity)getContext(), this);
    }

    static native void surfaceCreatedNative(long handle, Surface surface);

    static native void surfaceChangedNative(long handle, int format, int width, int height);

    static native void surfaceDestroyedNative(long handle);

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // The native side receives the Surface object itself and may use it until
        // surfaceDestroyedNative follows.
        surfaceCreatedNative(m_NativeHandle, holder.getSurface());
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size or format change is passed on, including repeats with the same values.
        surfaceChangedNative(m_NativeHandle, format, width, height);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyedNative(m_NativeHandle);
    }
}
