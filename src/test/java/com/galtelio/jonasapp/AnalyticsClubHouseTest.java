/*
 * Checks, for this build, that starting the activity while logged out sends no analytics hit, and
 * that after a login a return from the background sends the app-open event to both trackers. It
 * uses AnalyticsTest's helpers for consent, hit checks and server shutdown.
 */
package com.galtelio.jonasapp;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

/** ClubHouse Online build (run with -DapplicationId=com.droid.mobile.clubhouseonline). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsClubHouseTest {

    @Test
    public void noAppOpenEventWhileTheUserIsLoggedOut() throws Exception {
        MockWebServer server = TestSupport.startClubServer();
        AppManager.setAppContext(RuntimeEnvironment.getApplication());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
        // The hit list belongs to the analytics instance, so it is cleared before anything is
        // counted.
        hits.clear();
        AnalyticsTest.allowed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(hits.isEmpty());

        AppManager.setCHOAuthenticationID("session");
        controller.pause();
        // A second spent in the background makes the resume count as an app open.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.resume();
        AnalyticsTest.assertSent(hits, "Mobile App Opens", "App Opened");
        controller.pause().stop().destroy();
        AnalyticsTest.shutdown(server);
    }
}
