package com.cydanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Base of the app's tests: Robolectric with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared across tests; replaced before each one.
     */
    protected static StubServer server;

    /** Each test starts from the data file's state. */
    @Before
    public void startServer() {
        // The previous test's server is stopped before a fresh one starts, so no test sees
        // another's changes.
        if (server != null) {
            server.stop();
        }
        server = StubServer.start();
    }

    /** Idles the main looper, where loopj delivers replies, until done holds. */
    protected static void waitFor(BooleanSupplier done) {
        // Gives up after 15 s with an AssertionError rather than hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the posted main-looper tasks; the sleep gives background threads time to post
            // more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
