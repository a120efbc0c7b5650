package com.jalvibex.library.task;

/**
 * What a background task ends with: its result, or the error it failed with.
 */
public class AsyncTaskResult<T> {
    public final T result;
    public final Throwable error;

    public AsyncTaskResult(T result) {
        this.result = result;
        this.error = null;
    }

    public AsyncTaskResult(Throwable error) {
        this.result = null;
        this.error = error;
    }
}
