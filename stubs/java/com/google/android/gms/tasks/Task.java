// A stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): the stand-ins'
// tasks are complete when handed out (Tasks.forResult / Tasks.forException); listeners are called
// on the main thread, also when added after completion, as Play services does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) onMainThread(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) onMainThread(() -> listener.onFailure(exception));
        return this;
    }

    private static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
