/*
 * Passes the application's onTrimMemory levels to the engine as source events, only while resumed.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

/** One event per onTrimMemory of the application while resumed; the data is the level. */
class MemoryPressureSource extends KDNativeDispatchSource implements ComponentCallbacks2 {
	MemoryPressureSource(Context context) {
		super(context);
	}

	@Override
	public void onTrimMemory(int level) {
		// Only this callback signals; configuration changes and onLowMemory are ignored.
		signal(level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	protected void onResume() {
		// Registering on the application context covers the whole app; suspend unregisters from
		// the same context.
		m_Context.getApplicationContext().registerComponentCallbacks(this);
	}

	@Override
	protected void onSuspend() {
		m_Context.getApplicationContext().unregisterComponentCallbacks(this);
	}
}
