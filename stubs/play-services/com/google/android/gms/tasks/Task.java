// Stand-in for Google Play services (which needs the Google Play services app, absent here); hands on to android.location.LocationManager where it does work.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already finished when created: it holds either a result or a failure. */
public final class Task<T> {
    private final T result;
    private final Exception failure;

    /**
     * Public here; in Play services Task is abstract and a finished one comes from
     * TaskCompletionSource or Tasks.
     */
    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Calls the listener later on the main thread. */
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** Returns the result, or throws the failure when it is of the given class. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (failure == null) {
            return result;
        }
        if (exceptionType.isInstance(failure)) {
            throw exceptionType.cast(failure);
        }
        // Play services throws RuntimeExecutionException here, a RuntimeException subclass, so
        // catching RuntimeException covers both.
        throw new RuntimeException(failure);
    }
}
