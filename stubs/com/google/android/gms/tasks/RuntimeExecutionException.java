/*
 * Stand-in for Google Play services' RuntimeExecutionException: what Task.getResult throws for a
 * failed task, holding the task's exception.
 */
package com.google.android.gms.tasks;

public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
