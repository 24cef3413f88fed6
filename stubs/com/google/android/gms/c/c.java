// Stand-in for a Google Play services task internal (shortened name), which no registry serves:
// the unchecked exception that a failed task's result throws, with the task's exception as cause.
package com.google.android.gms.c;

public class c extends RuntimeException {
    public c(Exception cause) {
        super(cause);
    }
}
