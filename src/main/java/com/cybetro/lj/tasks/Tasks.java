/*
 * Runs background jobs on one shared single-thread executor and hands each Task's result back to
 * its listener. A Task keeps its context only when that context is an Activity. After runTask it
 * calls onComplete on that Activity's UI thread, or directly on the running thread when there is
 * no Activity or it is finishing. A thrown error is reported to ErrorAgent and turned into
 * onCancel. After delivery or cancellation the task drops its future, listener and context.
 */
package com.cybetro.lj.tasks;

import android.app.Activity;
import android.content.Context;

import com.dynamixsoftware.ErrorAgent;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tasks {
	private static Tasks self;
	public static final int THREAD_COUNT = 1;

	/**
	 * One core and one maximum thread, so submitted tasks run one at a time, in the order
	 * BlockingStack hands them out.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 0L, TimeUnit.MILLISECONDS, new BlockingStack());

	private Tasks() {
	}

	public static Tasks inst() {
		if (self == null) self = new Tasks();
		return self;
	}

	public void add(Task<?> task) {
		Future<?> f = executor.submit(task);
		// The future is attached after submit. If cancel() already ran, setFuture carries out the
		// pending cancellation now.
		task.setFuture(f);
	}

	public void add(Runnable task) {
		executor.submit(task);
	}

	public void onDestroy() {
		executor.shutdownNow();
		executor = null;
	}


	/***
	 * Implement for Run task with onComplete
	 * @param <T>
	 */
	public static abstract class Task<T> implements Runnable {
		private Activity context;
		private boolean isCanceled = false;
		private Future<?> future;
		private OnCompleteListener<T> onCompleteListener;

		public abstract T runTask() throws IOException;

		public Task() {
		}

		public Task(Context context, Tasks.OnCompleteListener<T> listener) {
			if (context instanceof Activity) {
				this.context = (Activity) context;
			}

			this.onCompleteListener = listener;
		}

		public void cancel() {
			this.isCanceled = true;
			onCancel();
		}

		public void setFuture(Future<?> future) {
			this.future = future;
			// Calling onCancel here completes a cancel() that came before the future existed. It
			// does nothing unless the task is already cancelled.
			onCancel();
		}

		@Override
		public void run() {
			try {
				// A task cancelled before it starts runs nothing and never calls onComplete.
				if (isCanceled) {
					onCancel();
					return;
				}

				final T result = runTask();
				if (onCompleteListener == null) {
					onDestroy();
					return;
				}

				// With no Activity, or one that is finishing, the listener runs on the thread that
				// ran the task and not on the UI thread.
				if (context == null || context.isFinishing()) {
					onCompleteListener.onComplete(result);
					onDestroy();
					return;
				} else {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCompleteListener.onComplete(result);
							onDestroy();
						}
					});
				}

				context = null;
			} catch (Throwable t) {
				ErrorAgent.reportError(t, null);
				t.printStackTrace();

				if (onCompleteListener == null) {
					onDestroy();
					return;
				}

				if (context == null || context.isFinishing()) {
					onCompleteListener.onCancel();
					onDestroy();
					return;
				} else {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCompleteListener.onCancel();
							onDestroy();
						}
					});
				}

				context = null;
			}

		}

		private void onCancel() {
			// Acts only when both the cancel flag and a future are present. onDestroy then nulls
			// the future, so a second call does nothing.
			if (!isCanceled || future == null) return;

			future.cancel(true);

			if (onCompleteListener != null) onCompleteListener.onCancel();
			onDestroy();
		}

		private void onDestroy() {
			future = null;
			onCompleteListener = null;
			context = null;
		}
	}

	public interface OnCompleteListener<T> {
		void onComplete(T result);
		void onCancel();
	}
}
