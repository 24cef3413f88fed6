// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// a listener wrapper that m queues until the task completes.
package com.google.android.gms.c;

interface n<TResult> {
    void a(d<TResult> task);
}
