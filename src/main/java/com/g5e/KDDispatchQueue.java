/*
 * Lets work be posted from any thread and run later on the thread that built the queue. post
 * appends a Runnable and schedules the queue itself on a Handler bound to the constructing
 * thread's Looper, and run drains every queued item in order. NativeWorkItem is a pooled Runnable
 * that passes a native callback pointer and argument to invoke, then returns itself to a linked
 * free list that is guarded by the class lock.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable {
	
	private final Handler handler;

	public KDDispatchQueue() {
		super();
		// The constructing thread must have a Looper, since all draining happens on it.
		handler = new Handler(Looper.myLooper());
	}
	
	@Override
	public void run() {
		// Posted Runnables carry message code 0, so this drops pending duplicate runs of this
		// queue. For example, three posts lead to one run that drains all three items.
		handler.removeMessages(0);
		
		Runnable r;
		while((r = this.poll()) != null)
			r.run();
	}
	
	public void post(Runnable r) {
		this.add(r);
		handler.post(this);
	}

	static class NativeWorkItem implements Runnable {
		long callbackPtr;
		long callbackArg;

		private NativeWorkItem nextInPool;

		/**
		 * Reuses the head of the free list when one exists and allocates otherwise.
		 */
		public static NativeWorkItem obtain() {
			synchronized (NativeWorkItem.class) {
				if (pool != null) {
					final NativeWorkItem res = pool;
					pool = pool.nextInPool;
					res.nextInPool = null;
					return res;
				}
			}
			return new NativeWorkItem();
		}

		public static NativeWorkItem obtain(long callbackPtr, long callbackArg) {
			final NativeWorkItem res = obtain();
			res.callbackPtr = callbackPtr;
			res.callbackArg = callbackArg;
			return res;
		}

		public void recycle() {
			synchronized (NativeWorkItem.class) {
				if (poolSize < MAX_POOL_SIZE) {
					// Clears the callback fields, then pushes this item onto the head of the pool
					// list.
					callbackPtr = callbackArg = 0;

					nextInPool = pool;
					pool = this;
				}
			}
		}

		@Override
		public void run() {
			invoke(callbackPtr, callbackArg);
			// The item goes back to the pool right after invoking, so callers must not keep it
			// after run.
			this.recycle();
		}

		static native void invoke(long callbackPtr, long callbackArg);

		private static final int MAX_POOL_SIZE = 64;
		private static int poolSize;
		private static NativeWorkItem pool;
	}
}
