// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// a listener that takes a failure's exception.
package com.google.android.gms.c;

public interface a {
    void a(Exception exception);
}
