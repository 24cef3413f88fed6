/*
 * Tests o's completion rules through an executor that runs each listener at once on the calling
 * thread, so every listener's effect is visible on the next line.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskTest {
    private final Executor direct = Runnable::run;

    @Test
    public void successListenersHearResultOnce() {
        o<String> task = new o<>();
        List<String> heard = new ArrayList<>();
        task.a(direct, (OnSuccessListener<String>) heard::add);
        task.a("done");
        // Added after completion; the expected list holds the result twice, so a late listener
        // must still hear it.
        task.a(direct, (OnSuccessListener<String>) heard::add);
        assertEquals(List.of("done", "done"), heard);
        assertTrue(task.a());
        assertTrue(task.b());
        assertEquals("done", task.c());
    }

    @Test
    public void failureListenerHearsException() {
        o<String> task = new o<>();
        List<Exception> heard = new ArrayList<>();
        List<String> results = new ArrayList<>();
        task.a(direct, (OnFailureListener) heard::add);
        // A success listener too, to check that a failure reaches only the failure listener.
        task.a(direct, (OnSuccessListener<String>) results::add);
        Exception failure = new Exception("boom");
        task.a(failure);
        assertEquals(List.of(failure), heard);
        assertTrue(results.isEmpty());
        assertFalse(task.b());
        assertSame(failure, task.d());
        // c on a failed task is expected to throw, carrying the failure as its cause.
        try {
            task.c();
            fail("c() gave a failed task's result");
        } catch (RuntimeExecutionException expected) {
            assertSame(failure, expected.getCause());
        }
    }

    @Test
    public void completingTwice() {
        o<String> task = new o<>();
        task.a("first");
        try {
            task.a("second");
            fail("a completed task was completed again");
        } catch (IllegalStateException expected) {
            assertEquals("Task is already complete", expected.getMessage());
        }
        // After the second a threw, the b overloads are expected to answer false and keep the
        // first result.
        assertFalse(task.b("third"));
        assertFalse(task.b(new Exception()));
        assertEquals("first", task.c());
    }
}
