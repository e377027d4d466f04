/*
 * Stand-in for Google Play services' tasks API (see stubs/README.md): a task that is already complete,
 * with a result or an exception. As with the real one, listeners are called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
