// Stand-in for Google Play services (tasks): told when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
