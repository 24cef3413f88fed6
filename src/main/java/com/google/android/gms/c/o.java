package com.google.android.gms.c;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;

import java.util.concurrent.Executor;

final class o<TResult> extends d<TResult> {
    private boolean c;
    private Exception e;
    private TResult d;
    private final Object a = new Object();
    private final m<TResult> b = new m<>();

    private final void f() {
        Preconditions.checkState(!c, "Task is already complete");
    }

    private final void e() {
        Preconditions.checkState(c, "Task is not yet complete");
    }

    private final void g() {
        synchronized (a) {
            if (!c) {
                return;
            }
        }
        b.a(this);
    }

    @Override
    public final d<TResult> a(Executor executorService, OnSuccessListener<? super TResult> b2) {
        this.b.a(new j(executorService, b2));
        g();
        return this;
    }

    @Override
    public final d<TResult> a(Executor executor, OnFailureListener a2) {
        b.a(new h(executor, a2));
        this.g();
        return this;
    }

    public final void a(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object object = a;
        synchronized (object) {
            this.f();
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
    }

    public final void a(TResult tResult) {
        Object object = this.a;
        synchronized (object) {
            this.f();
            this.c = true;
            this.d = tResult;
        }
        this.b.a(this);
    }

    @Override
    public final boolean a() {
        Object object = this.a;
        synchronized (object) {
            return this.c;
        }
    }

    @Override
    public final boolean b() {
        Object object = this.a;
        synchronized (object) {
            if ((this.c & (this.e == null))) {
                return true;
            }
            return false;
        }
    }

    public final boolean b(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        Object object = this.a;
        synchronized (object) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }

    public final boolean b(TResult tResult) {
        Object object = this.a;
        synchronized (object) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d = tResult;
        }
        this.b.a(this);
        return true;
    }

    @Override
    public final TResult c() {
        Object object = this.a;
        synchronized (object) {
            this.e();
            if (this.e == null) {
                return this.d;
            }
            throw new RuntimeExecutionException(this.e);
        }
    }

    @Override
    public final Exception d() {
        Object object = this.a;
        synchronized (object) {
            return this.e;
        }
    }
}
