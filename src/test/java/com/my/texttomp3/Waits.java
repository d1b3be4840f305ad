/*
 * Polling helpers for the Robolectric tests. waitFor alternates between checking a condition and
 * running or advancing the paused main looper, with a short real sleep so that background threads
 * move on. fetch reads a whole URL into one array.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helpers: waiting for the app's background work, and reading a URL through the proxy. */
final class Waits {

    /**
     * Runs the main looper until done answers true, failing after timeoutMillis. With idleMillis 0
     * it runs what is due; otherwise it also moves the looper's clock on by idleMillis each round.
     */
    static void waitFor(Callable<Boolean> done, long timeoutMillis, long idleMillis) throws Exception {
        // The deadline uses wall-clock time, so advancing the looper's clock with idleFor never
        // shortens or lengthens the timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns even with a timeout of 0.
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idleMillis > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The real 20 ms sleep lets worker threads run between looper rounds; idling alone
            // would not give them time.
            Thread.sleep(20);
        }
    }

    static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
