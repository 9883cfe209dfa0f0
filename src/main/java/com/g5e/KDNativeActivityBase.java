package com.g5e;

import android.app.NativeActivity;
import android.os.Handler;
import android.os.Looper;

/**
 * Parent of KDNativeActivity: a NativeActivity with a handler of the main looper.
 */
public class KDNativeActivityBase extends NativeActivity {
	protected final Handler m_Handler = new Handler(Looper.getMainLooper());
}
