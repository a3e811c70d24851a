// Stand-in for Google Play services (tasks): the result of an asynchronous call. The stand-in makes
// its tasks already completed (with a result or an exception); each listener added is called on the
// main thread, as the real tasks call listeners.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() { return exception == null; }

	public TResult getResult() {
		if (exception != null)
			throw new IllegalStateException("the task failed", exception);
		return result;
	}

	public Exception getException() { return exception; }

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
