// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// runs a failure listener on its executor with the exception, when the task failed.
package com.google.android.gms.c;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Executor;

final class h<TResult> implements n<TResult> {
    private final Executor executor;
    private final OnFailureListener listener;

    h(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final d<TResult> task) {
        final Exception exception = task.d();
        if (exception != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
    }
}
