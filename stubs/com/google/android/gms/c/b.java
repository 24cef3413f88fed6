// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// a listener that takes a success's result.
package com.google.android.gms.c;

public interface b<TResult> {
    void a(TResult result);
}
