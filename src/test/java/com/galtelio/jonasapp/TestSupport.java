package com.galtelio.jonasapp;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the club API at the address the app's settings name, and waiting for its replies. */
final class TestSupport {

    private TestSupport() {
    }

    /** A MockWebServer on localhost:8765, where settings.xml points the API bases and the start page. */
    static MockWebServer startClubServer() throws IOException {
        MockWebServer server = new MockWebServer();
        // The port is fixed, so only one server can run at a time. Each test shuts its server down
        // in tearDown.
        server.start(InetAddress.getByName("localhost"), 8765);
        return server;
    }

    /** Runs the main looper until done (loopj posts its replies there from its own threads), for 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. A timeout returns without failing, so callers
        // assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the final reply posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
