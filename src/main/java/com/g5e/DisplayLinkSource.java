package com.g5e;

import android.content.Context;
import android.view.Choreographer;

/** One event per Choreographer frame while resumed; the data is the frame time in ns. */
class DisplayLinkSource extends KDNativeDispatchSource implements Choreographer.FrameCallback {
	DisplayLinkSource(Context context) {
		super(context);
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		if (!isResumed()) return;
		signal(frameTimeNanos);
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	protected void onResume() {
		Choreographer.getInstance().postFrameCallback(this);
	}

	@Override
	protected void onSuspend() {
		Choreographer.getInstance().removeFrameCallback(this);
	}
}
