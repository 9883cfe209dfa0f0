package com.g5e;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A source of events for the engine, made by KDNativeContext.dispatchSourceCreate. The engine sets
 * its handler, resumes and suspends it, and reads getData() when called back. Each event posts the
 * handler to KDNativeContext.dispatchMainQueue. Resume and suspend take effect on the main thread.
 */
public abstract class KDNativeDispatchSource {
	protected final Context m_Context;
	private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
	private volatile long m_Callback;
	private volatile long m_Argument;
	private volatile long m_Data;
	private boolean m_Resumed;

	protected KDNativeDispatchSource(Context context) {
		m_Context = context;
	}

	public void setEventHandler(long callback, long argument) {
		m_Callback = callback;
		m_Argument = argument;
	}

	public long getData() {
		return m_Data;
	}

	public void resume() {
		onMain(true);
	}

	public void suspend() {
		onMain(false);
	}

	private void onMain(final boolean resume) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			m_MainHandler.post(new Runnable() {
				@Override
				public void run() {
					onMain(resume);
				}
			});
			return;
		}
		if (m_Resumed == resume) return;
		m_Resumed = resume;
		if (resume) onResume();
		else onSuspend();
	}

	protected boolean isResumed() {
		return m_Resumed;
	}

	/** Records the data and posts the engine's handler to the main dispatch queue. */
	protected void signal(long data) {
		m_Data = data;
		KDNativeContext.dispatchMainQueue.post(KDDispatchQueue.NativeWorkItem.obtain(m_Callback, m_Argument));
	}

	protected abstract void onResume();

	protected abstract void onSuspend();
}
