/*
 * Holds one outcome, either a result or an exception, under a single lock, and lets callers
 * register success or failure callbacks that each carry an executor. The a and b completion pairs
 * both set the outcome at most once. The a forms fail a state check on a second call, while the b
 * forms return false and keep the first outcome. After each completion, and after each
 * registration made once complete, listeners.a(this) is called outside the lock. The getters read
 * the same three fields under the lock, and c() may only run after completion.
 */
package com.google.android.gms.c;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.concurrent.Executor;

final class o<TResult> extends d<TResult> {
    private boolean complete;
    private Exception exception;
    private TResult result;
    private final Object lock = new Object();
    private final m<TResult> listeners = new m<>();

    private final void checkNotComplete() {
        Preconditions.checkState(!complete, "Task is already complete");
    }

    private final void checkComplete() {
        Preconditions.checkState(complete, "Task is not yet complete");
    }

    /**
     * Lets a callback registered after completion still reach listeners.a(this). The lock covers
     * only the flag read, and the call runs outside it.
     */
    private final void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.a(this);
    }

    @Override
    public final d<TResult> a(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.listeners.a(new j(executor, listener));
        flushIfComplete();
        return this;
    }

    @Override
    public final d<TResult> a(Executor executor, OnFailureListener listener) {
        listeners.a(new h(executor, listener));
        this.flushIfComplete();
        return this;
    }

    /**
     * Null is rejected before the lock is taken. A second completion through either a form throws
     * IllegalStateException from checkNotComplete.
     */
    public final void a(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            this.checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
    }

    /**
     * A null result is accepted, so after a(null) b() reports true and c() returns null.
     */
    public final void a(TResult result) {
        synchronized (this.lock) {
            this.checkNotComplete();
            this.complete = true;
            this.result = result;
        }
        this.listeners.a(this);
    }

    @Override
    public final boolean a() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean b() {
        synchronized (this.lock) {
            // Success means complete with no stored exception, so a null result still counts as
            // success.
            if (this.complete && this.exception == null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Counterpart of a(Exception) that does not throw: if an outcome is already set it returns
     * false, leaves the state unchanged and skips listeners.a.
     */
    public final boolean b(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.a(this);
        return true;
    }

    /**
     * Example: after a(x), b(y) returns false and c() still returns x.
     */
    public final boolean b(TResult result) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
        }
        this.listeners.a(this);
        return true;
    }

    /**
     * Throws IllegalStateException before completion. After a failure, the stored exception is
     * wrapped in RuntimeExecutionException rather than rethrown as is.
     */
    @Override
    public final TResult c() {
        synchronized (this.lock) {
            this.checkComplete();
            if (this.exception == null) {
                return this.result;
            }
            throw new RuntimeExecutionException(this.exception);
        }
    }

    /**
     * Returns null both before completion and after a successful one, so a null here does not mean
     * success.
     */
    @Override
    public final Exception d() {
        synchronized (this.lock) {
            return this.exception;
        }
    }
}
