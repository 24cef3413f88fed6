// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// the task that completes once, with a result or an exception.
package com.google.android.gms.c;

import java.util.concurrent.Executor;

public abstract class d<TResult> {
    // adds a listener for a success's result
    public abstract d<TResult> a(Executor executor, b<? super TResult> listener);

    // adds a listener for a failure's exception
    public abstract d<TResult> a(Executor executor, a listener);

    // complete
    public abstract boolean a();

    // complete and successful
    public abstract boolean b();

    // the result; throws c when the task failed
    public abstract TResult c();

    // the exception, or null
    public abstract Exception d();
}
