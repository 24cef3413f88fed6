// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// the queue of listener wrappers, told once when the task completes.
package com.google.android.gms.c;

import java.util.ArrayList;
import java.util.List;

final class m<TResult> {
    private final List<n<TResult>> queue = new ArrayList<>();

    void a(n<TResult> wrapper) {
        synchronized (queue) {
            queue.add(wrapper);
        }
    }

    void a(d<TResult> task) {
        List<n<TResult>> due;
        synchronized (queue) {
            due = new ArrayList<>(queue);
            queue.clear();
        }
        for (n<TResult> wrapper : due) {
            wrapper.a(task);
        }
    }
}
