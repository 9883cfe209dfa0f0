package com.g5e;

import android.os.Process;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduled pool of daemon threads for KDNativeContext.dispatchExecutors; with background true
 * its threads run at background priority.
 */
class DispatchExecutor extends ScheduledThreadPoolExecutor {
	private static final AtomicInteger s_Count = new AtomicInteger();

	DispatchExecutor(int threads, final boolean background) {
		super(threads, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						if (background) Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						r.run();
					}
				}, "KDDispatch-" + s_Count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}
}
