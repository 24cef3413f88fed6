// Stand-in for Google Play services' task type under its shortened name: the served
// play-services-tasks' Task asks for members that o, the shortened task class, doesn't have.
// The task completes once, with a result or an exception.
package com.google.android.gms.c;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public abstract class d<TResult> {
    // adds a listener for a success's result
    public abstract d<TResult> a(Executor executor, OnSuccessListener<? super TResult> listener);

    // adds a listener for a failure's exception
    public abstract d<TResult> a(Executor executor, OnFailureListener listener);

    // complete
    public abstract boolean a();

    // complete and successful
    public abstract boolean b();

    // the result; throws RuntimeExecutionException when the task failed
    public abstract TResult c();

    // the exception, or null
    public abstract Exception d();
}
