// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// runs a success listener on its executor with the result, when the task succeeded.
package com.google.android.gms.c;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

final class j<TResult> implements n<TResult> {
    private final Executor executor;
    private final OnSuccessListener<? super TResult> listener;

    j(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final d<TResult> task) {
        if (task.b()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(task.c());
                }
            });
        }
    }
}
