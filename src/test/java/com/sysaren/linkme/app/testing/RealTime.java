package com.sysaren.linkme.app.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper with its clock kept in step with the real time that the program's own
 * threads (the network, the radio's and the testers' workers, RxJava timers) take.
 */
public final class RealTime {

    private RealTime() {
    }

    /** Runs the main looper until the condition holds, or fails after 40 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40 * 1000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /** Lets ms pass, in real time and on the main looper alike. */
    public static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
