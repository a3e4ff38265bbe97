/*
 * Checks that the splash screen starts nothing at once and starts the main screen no sooner than
 * three seconds later.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 launch (club venue target): the splash waits three seconds, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensMainScreenAfterThreeSeconds() throws Exception {
        long start = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).peekNextStartedActivity());

        Intent next = null;
        // Polls real time every 50 ms for up to 6 s and takes the started intent as soon as it
        // appears. The elapsed-time check that follows then shows the intent did not come before 3
        // s.
        while (next == null && System.currentTimeMillis() - start < 6000) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
