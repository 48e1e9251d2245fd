/*
 * Stand-in for Google Play services Tasks: the listener called when a task completes. Only the
 * members the app calls.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
