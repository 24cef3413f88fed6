// Stand-in for a Google Play services precondition helper (shortened name), which no registry serves.
package com.google.android.gms.common.internal;

public final class af {
    private af() {
    }

    public static void a(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T a(T object, Object message) {
        if (object == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return object;
    }
}
